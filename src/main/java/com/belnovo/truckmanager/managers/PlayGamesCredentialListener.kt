/*
 * Turns a Play Games server auth code task into a Firebase AuthCredential for the waiting
 * coroutine, resuming with null when the task fails.
 */
package com.belnovo.truckmanager.managers

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.PlayGamesAuthProvider
import kotlinx.coroutines.CancellableContinuation

internal class PlayGamesCredentialListener(
   val cont: CancellableContinuation<AuthCredential?>
) : OnCompleteListener<String> {

   override fun onComplete(task: Task<String>) {
      // A null result counts as failure, so only a server auth code reaches the credential.
      if (task.isSuccessful && task.result != null) {
         val serverAuthCode = task.result
         val psCredential = PlayGamesAuthProvider.getCredential(serverAuthCode)
         cont.resume(psCredential) {}
      } else {
         // Failure resumes with null rather than an exception, so callers must handle a missing
         // credential.
         cont.resume(null) {}
      }
   }
}
