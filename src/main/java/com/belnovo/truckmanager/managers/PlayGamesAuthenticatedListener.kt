/*
 * Resumes a coroutine with true only when the Play Games authentication task succeeded and reports
 * the player as authenticated; a failed task or null result gives false.
 */
package com.belnovo.truckmanager.managers

import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation

internal class PlayGamesAuthenticatedListener(
   val cont: CancellableContinuation<Boolean>
) : OnCompleteListener<AuthenticationResult> {

   override fun onComplete(task: Task<AuthenticationResult>) {
      val isAuthenticated = (task.isSuccessful &&
         task.result?.isAuthenticated == true)
      cont.resume(isAuthenticated) {}
   }
}
