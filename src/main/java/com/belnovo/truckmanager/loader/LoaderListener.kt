/*
 * Contract for the start and stop calls that LoaderManager forwards.
 */
package com.belnovo.truckmanager.loader

interface LoaderListener {

   fun startLoader()

   fun stopLoader()
}
