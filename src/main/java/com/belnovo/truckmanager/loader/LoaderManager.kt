/*
 * Forwards start and stop calls to the one LoaderListener fixed by the first init; getInstance
 * throws IllegalStateException until init has run.
 */
package com.belnovo.truckmanager.loader

class LoaderManager private constructor(
   private val loaderListener: LoaderListener
) {

   companion object {

      @Volatile
      private var instance: LoaderManager? = null

      fun init(loaderListener: LoaderListener) {
         // Synchronized block to ensure thread safety
         if (instance == null) {
            synchronized(this) {
               // This second check, made under the lock, stops two threads that both passed the
               // outer check from each creating an instance.
               if (instance == null) {
                  instance = LoaderManager(loaderListener)
               }
            }
         }
      }

      fun getInstance(): LoaderManager {
         // If instance is not initialized, throw an error
         return instance ?: error("LoaderManager must be initialized first.")
      }
   }

   fun startLoader() {
      loaderListener.startLoader()
   }

   fun stopLoader() {
      loaderListener.stopLoader()
   }
}
