/*
 * Tests VirtualCardViewModel against a BackendServer and holds helpers that other tests share.
 * waitFor pumps the main looper until a condition holds, putPersonalData writes encrypted personal
 * data as provisioning leaves it, and synchronousWorkManager makes enqueued work run on the
 * calling thread. setUp signs in, installs that WorkManager and only then builds the view model
 * through the city's factory. Tests call model methods, then wait on its LiveData or on unique
 * work infos before checking the card worker's stored state.
 */
package ru.cyvezo.transport.fragment

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.repository.VirtualCardFieldService
import app.ui.CardSyncCoroutine
import card.mifare.AppConfig
import card.mifare.Base64Helper
import errors.ApiException
import java.security.KeyStore
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.NUMBER
import ru.cyvezo.transport.virtualcard.PCardInfoField
import ru.cyvezo.transport.virtualcard.PCardInfoHelper
import ru.cyvezo.transport.virtualcard.VID
import ru.cyvezo.transport.virtualcard.putCardOnPhone
import ru.cyvezo.transport.virtualcard.signIn
import stubs.backend.BackendServer
import work.BackgroundCheck
import work.WorkTags

/** Runs the main looper, where view models post their results, until [done]. */
fun waitFor(done: () -> Boolean) {
    // The deadline is ten seconds away; once it passes with done() still false, check throws
    // IllegalStateException "timed out" instead of letting the test hang.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Robolectric's main looper runs posted tasks only when idled, so each pass runs whatever
        // is due within the next 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Gives background threads real time to post their results before done() is checked again.
        Thread.sleep(10)
    }
}

/** Puts [json] ({"perso":{…},"field":{…}}) and the photo "photo" on the phone as the card's personal data, sealed as provisioning does. */
fun putPersonalData(json: String) {
    // Every value sealed below uses this same key and IV.
    val key = SecretKeySpec(ByteArray(16) { 9 }, "AES")
    val iv = ByteArray(16) { 3 }
    val id = PCardInfoHelper.pcardId(VID)
    // Stored under "<pcardId>-COMMUNICATE", the alias the reading side uses, as the decryption
    // test shows.
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.setKeyEntry("$id-COMMUNICATE", key, null, null)
    // AES-CBC with PKCS5 padding over the UTF-8 bytes, then Base64-encoded; the local function
    // captures key and iv.
    fun seal(text: String) = Base64Helper.encode(Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        doFinal(text.toByteArray())
    })
    // The IV is stored in Base64 beside the two sealed values in the regional virtual-card
    // preferences. apply writes to disk later, but the in-memory preferences show the values at
    // once.
    App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionCode, AppConfig.groupCode), 0).edit()
        .putString("virtual-card-communicate-iv-$id", Base64Helper.encode(iv))
        .putString("personal-card-info-$id", seal(json))
        .putString("personal-card-photo-$id", seal("photo")).apply()
}

/** Makes WorkManager run its work at once, over an in-memory database. */
fun synchronousWorkManager() {
    // Runnable::run as both executors runs each task inline on the thread that submits it.
    val config = Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build()
    // setDelegate replaces the instance that WorkManager.getInstance returns, so every later
    // caller, the view model included, gets this one.
    WorkManagerImpl.setDelegate(WorkManagerImpl(App.getContext(), config, WorkManagerTaskExecutor(config.taskExecutor), true))
}

@RunWith(RobolectricTestRunner::class)
class VirtualCardViewModelTest {
    private val server = BackendServer().start()
    private lateinit var model: VirtualCardViewModel
    /**
     * A getter, so every use asks CityExport for the current worker instead of holding one from
     * construction.
     */
    private val worker get() = CityExport.instance.cardWorker()

    /**
     * get() blocks for the infos; the list is empty when nothing is enqueued under that unique
     * name.
     */
    private fun work(name: String) = WorkManager.getInstance(App.getContext()).getWorkInfosForUniqueWork(name).get()

    @Before
    fun setUp() {
        signIn(server)
        // Installed before the model is created, so any WorkManager the model reaches is the
        // synchronous one.
        synchronousWorkManager()
        val factory = CityExport.instance.viewModelFactory(ViewModelProvider.NewInstanceFactory())
        // A fresh ViewModelStore per test yields a new VirtualCardViewModel each time instead of a
        // cached one.
        model = ViewModelProvider(ViewModelStore(), factory)[VirtualCardViewModel::class.java]
    }

    @After
    fun tearDown() {
        // Closes the work database of the instance set in setUp before the next test installs
        // another.
        WorkManagerImpl.getInstance(App.getContext()).workDatabase.close()
        server.close()
        System.clearProperty("transport.api.url")
    }

    @Test
    fun serverCardsNotOnThePhoneCanBeRestoredAndActiveOnesActivated() {
        model.checkCardsAvailableForRestoreAndActivate()
        // Only the activated list is waited on; the same pass is expected to have filled the
        // available and active lists too.
        waitFor { model.updateActivatedCards.value!!.isNotEmpty() }
        assertEquals(listOf(NUMBER), model.updateAvailableCards.value!!.map { it.number })
        assertEquals(listOf(NUMBER), model.updateActiveCards.value!!.map { it.number })
    }

    @Test
    fun profilesGiveTariffsPricesAndColours() {
        model.updateCardProfiles()
        // Profiles have to load first. getIssuePeriodFor answers 0 until the availability check
        // has run, so that check gets its own wait.
        waitFor { model.findCardProfile(1) != null }
        model.checkCardsAvailableForRestoreAndActivate()
        waitFor { model.getIssuePeriodFor(1) != 0 }
        assertEquals(365, model.getIssuePeriodFor(1))
        assertEquals(3000, model.getExtendPriceFor(1))
        assertEquals(5000, model.getIssuePriceFor(1))
        assertEquals("#1565C0", model.findCardColor(1)!!.default)
        // Unknown profile 9 gives null here and a price of 0 below rather than an exception.
        assertNull(model.findCardProfile(9))
        assertEquals(0, model.getIssuePriceFor(9))
    }

    @Test
    fun aProfilesColourIsPublishedUnderTheColoursId() {
        // Colour 2 on profile 1 shows up in the colours map under key 2, the colour's id, not
        // under the profile id.
        server.list("profiles")[0].addProperty("color", 2)
        model.updateCardProfiles()
        waitFor { model.findCardProfile(1) != null }
        model.checkCardsAvailableForRestoreAndActivate()
        waitFor { model.activateAvailableCardProfiles.value?.get(1) != null }
        assertEquals(2, model.activateAvailableCardColors.value!![2]?.id)
    }

    @Test
    fun aRestoredCardComesOnThePhoneAndTheBackgroundCheckStarts() {
        model.checkCardsAvailableForRestoreAndActivate()
        waitFor { model.updateAvailableCards.value!!.isNotEmpty() }
        model.restoreCard(NUMBER)
        // Waits for both the enqueued background check and the selected-card update, because they
        // are published separately.
        waitFor { work(BackgroundCheck.workName()).isNotEmpty() && model.updateSetSelectedCard.value == 1 }
        assertEquals(listOf(VID), worker.getUserCardsList())
        assertEquals(200, model.findCardStatus(VID))
        assertEquals(VID, worker.getSelectedCard()!!.vid)
        assertEquals(VID, model.lookUpVid(NUMBER))
        assertTrue(model.isCardStatusActive(NUMBER))

        // A number the server does not know ends in updateCardChecking carrying an ApiException
        // with code 3.
        model.restoreCard("0000")
        waitFor { model.updateCardChecking.value != null }
        assertEquals(3, (model.updateCardChecking.value!!.error as ApiException).code)
    }

    @Test
    fun withNoCardsTheCheckIsCancelledAndTheWarningsCleared() {
        putCardOnPhone()
        model.checkAndStartBackgroundCardCheckTask()
        waitFor { work(BackgroundCheck.workName()).isNotEmpty() }
        // With the counter at 2, atLastWarningShowApplicable answers false and raises it to 3.
        Settings.putInt(2, "settings", "virtual-card-background-warning-required-counter")
        Settings.setBackgroundWarningRequired(true)
        assertFalse(VirtualCardViewModel.atLastWarningShowApplicable())
        assertEquals(3, Settings.getInt("settings", "virtual-card-background-warning-required-counter"))
        // Removing the stored card set leaves the phone with no cards, so the next check cancels
        // the unique work and zeroes the counter.
        Settings.remove(SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.whiteLabel), "virtual-card-user-set")
        model.checkAndStartBackgroundCardCheckTask()
        waitFor { Settings.getInt("settings", "virtual-card-background-warning-required-counter") == 0 }
        assertTrue(work(BackgroundCheck.workName()).all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun whereCredentialsAreRequiredTheBackgroundCheckSignsInWithThem() {
        putCardOnPhone()
        val before = worker.getCardLastStatusTime(VID)
        // The 5 ms pause makes any status stored after this strictly later than before.
        Thread.sleep(5)
        // With this public key the work runs at least once but stores no new status time; "pk-7"
        // below lets the sync through.
        Settings.putString("settings", "public-key", "not-the-users")
        model.checkAndStartBackgroundCardCheckTask()
        waitFor { work(BackgroundCheck.workName()).any { it.runAttemptCount > 0 } }
        assertEquals(before, worker.getCardLastStatusTime(VID))

        Settings.putString("settings", "public-key", "pk-7")
        model.checkAndStartBackgroundCardCheckTask()
        waitFor { worker.getCardLastStatusTime(VID) > before }
    }

    @Test
    fun personalDataAndPhotoAreDecryptedFromTheStore() {
        putCardOnPhone()
        putPersonalData("""{"perso":{"expdate":"2030-12-31"},"field":{"surname":"Ivanov"}}""")
        // The field definition supplies the label, and the decrypted value becomes the third part
        // of the field asserted below.
        VirtualCardFieldService.updateFields(listOf(PCardInfoField("surname", "Surname")))
        model.updateCardsPersoInfo()
        model.updateCardsPersoPhotoInfo()
        waitFor { model.updateCardPersoinfoCache.value!!.isNotEmpty() && model.updateCardPhotoCache.value!!.isNotEmpty() }
        val detail = model.updateCardPersoinfoCache.value!![VID]!!
        assertEquals(listOf(PCardInfoField("surname", "Surname", "Ivanov")), detail.fields)
        assertEquals("2030-12-31", detail.expdate)
        assertEquals("photo", model.updateCardPhotoCache.value!![VID])
    }

    @Test
    fun thePhonesCardsAreListedAndTheirStatusesTakenFromTheServer() {
        putCardOnPhone()
        model.loadCards()
        waitFor { model.cards.value != null }
        assertEquals(listOf(VID), model.cards.value)

        server.list("virtualCards")[0].addProperty("status", 2)
        model.refreshTokens()
        // A non-zero lastUpdateTime marks the refresh as done, and by then the server's new status
        // 2 has reached the worker.
        waitFor { model.lastUpdateTime != 0L }
        assertEquals(2, worker.getCardLastStatus(VID))
    }

    @Test
    fun aSyncOfCardsRunsAsWorkAndStoresTheirStatus() {
        putCardOnPhone()
        val before = worker.getCardLastStatusTime(VID)
        Thread.sleep(5)
        // The sync runs as work under the synchronization tag, and inline executors let it finish
        // right away.
        runBlocking { CardSyncCoroutine(model, arrayListOf(VID), WorkTags.synchronizationTag()).run() }
        waitFor { work(WorkTags.synchronizationTag()).any { it.state == WorkInfo.State.SUCCEEDED } }
        assertTrue(worker.getCardLastStatusTime(VID) > before)
        // Reporting RUNNING for that tag marks the model both restore-busy and updating.
        runBlocking { BackgroundWorkStatusUpdater(WorkTags.synchronizationTag(), model, WorkInfo.State.RUNNING).run() }
        assertTrue(model.isRestoreBusy && model.isUpdating.value!!)
    }
}
