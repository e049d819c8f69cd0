package com.callavia.android

/** The app as the Robolectric host runs it (robolectric.properties): with [TestKeyStore] in place of the device's. */
class TestAppController : AppController() {
    override fun onCreate() {
        TestKeyStore.install()
        super.onCreate()
    }
}
