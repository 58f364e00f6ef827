package com.belnovo.truckmanager.managers

import com.google.android.gms.games.Player
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation

internal class AuthManagerGetPlayGamesPlayerIdClosure2x1<TResult>(
   val cont: CancellableContinuation<String?>
) : OnCompleteListener<TResult> {

   /**
    * Resumes with null on a failed task or when the result holds no player.
    */
   override fun onComplete(task: Task<TResult>) {
      if (task.isSuccessful) {
         // A null result gives a null player id rather than an exception.
         val player = task.result as Player?
         cont.resume(player?.playerId) {}
      } else {
         cont.resume(null) {}
      }
   }

}
