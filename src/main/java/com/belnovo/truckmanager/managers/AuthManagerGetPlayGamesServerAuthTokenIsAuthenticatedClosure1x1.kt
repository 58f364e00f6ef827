package com.belnovo.truckmanager.managers

import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation

internal class AuthManagerGetPlayGamesServerAuthTokenIsAuthenticatedClosure1x1<TResult>(
   val cont: CancellableContinuation<Boolean>
) : OnCompleteListener<TResult> {

   /**
    * Resumes false on a failed task, a null result or an unauthenticated result.
    */
   override fun onComplete(task: Task<TResult>) {
      // The comparison with true turns a null result into false.
      val isAuthenticated = (task.isSuccessful &&
         (task.result as AuthenticationResult?)?.isAuthenticated == true)
      cont.resume(isAuthenticated) {}
   }
}
