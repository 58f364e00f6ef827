/*
 * Resumes a coroutine with the current Play Games player's ID from a player lookup task.
 */
package com.belnovo.truckmanager.managers

import com.google.android.gms.games.Player
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation

internal class PlayGamesPlayerIdListener(
   val cont: CancellableContinuation<String?>
) : OnCompleteListener<Player> {

   override fun onComplete(task: Task<Player>) {
      if (task.isSuccessful) {
         val player: Player? = task.result
         // A successful task with no player still resumes, with null, the same as a failure.
         cont.resume(player?.playerId) {}
      } else {
         cont.resume(null) {}
      }
   }

}
