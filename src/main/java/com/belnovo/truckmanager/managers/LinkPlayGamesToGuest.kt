package com.belnovo.truckmanager.managers

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

// Links the Play Games credential to the current guest account
internal class LinkPlayGamesToGuest(
   private val manager: AuthManager,
   private val context: AppCompatActivity
) : suspend (CoroutineScope) -> Unit {

   /**
    * The steps run in order inside the calling coroutine.
    */
   override suspend fun invoke(scope: CoroutineScope) {
      // Must finish before linking, and the credential may be null if fetching it failed.
      val credential = manager.getPlayGamesServerAuthToken(context)
      // A null credential is passed on as it is.
      manager.addProviderToGuest(credential, context)
   }
}
