package com.belnovo.truckmanager.managers

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.PlayGamesAuthProvider
import kotlinx.coroutines.CancellableContinuation

internal class AuthManagerGetPlayGamesServerAuthTokenClosure3x1<TResult>(
   val cont: CancellableContinuation<AuthCredential?>
) : OnCompleteListener<TResult> {

   override fun onComplete(task: Task<TResult>) {
      // A null result counts as failure, so the String cast below never sees null.
      if (task.isSuccessful && task.result != null) {
         val serverAuthCode = task.result as String
         // Turns the server auth code into a Firebase credential for Play Games sign-in.
         val psCredential = PlayGamesAuthProvider.getCredential(serverAuthCode)
         cont.resume(psCredential) {}
      } else {
         cont.resume(null) {}
      }
   }
}
