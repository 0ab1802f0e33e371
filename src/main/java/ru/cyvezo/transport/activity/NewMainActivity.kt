/*
 * Hosts the app's main screen and swaps every top-level fragment into the single R.id.content
 * container, keeping the bottom navigation bar, two toolbars and two loading overlays in step with
 * them. onCreate either shows the splash or calls goToMain. goToMain starts loads in several
 * activity-scoped view models, rebuilds the navigation menu and routes the launch intent
 * (notification extras, PIN pad or language relaunch, payment return link, shortcut) to one
 * screen. Back presses, tab selections, permission results and activity results decide what to do
 * from which stored fragment is visible. Request codes and the pendingPermissionRequest number
 * link each outgoing system request to the code that finishes it.
 */
package ru.cyvezo.transport.activity

import alerts.AppSnackbar
import alerts.MessageDialog
import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import errors.ApiException
import app.ui.AboutFragment
import fragments.CityBottomSheetDialogFragment
import app.ui.DrawerBottomSheetFragment as DrawerBottomSheetDialogFragment
import app.ui.FaqFragment
import app.ui.FeedbackFragment
import app.ui.HomeFragment
import app.ui.MapFragment
import app.ui.MenuFragment
import fragments.NewsDetailFragment
import app.ui.NewsListFragment
import fragments.ServicesFragment
import fragments.SupportFragment
import fragments.VirtualCardSetupFragment
import card.mifare.Base64Helper
import card.mifare.Base64Codec as Codec
import card.mifare.DeviceInfo
import card.mifare.FeatureFlags as Features
import card.mifare.AppLogger as Logger
import card.mifare.MifareSession
import helpers.OperationStore
import helpers.Prefs
import helpers.Session
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import media.ImageUtils
import payment.PaymentOperation
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.HCEService
import screens.AccountClickListener
import screens.CityTitleClickListener
import screens.MainActivityObserver
import screens.MainActivityTask
import screens.NfcOffDialog
import screens.NoActionClickListener
import screens.PinpadFragment
import screens.ShowLoading
import screens.ShowNewsDetail
import screens.ShowOperations
import screens.SignupFragment
import screens.SplashFragment
import screens.SystemBarsInsetsListener
import screens.WaitForServer
import work.WorkTags

/**
 * Screens are switched by replacing fragments in R.id.content, not by starting activities. The
 * exceptions are ScanActivity, the system pickers, and the self-restarts in onCreate and
 * onLoadingStateChanged.
 */
class NewMainActivity : Hilt_NewMainActivity() {

  /**
   * A permission result with this request code is sent to the geolocation callback of whichever
   * web controller, services or home, reports a shown web view. Other request codes go to the
   * splash screen or to handlePermissionRequest.
   */
  val locationPermissionRequestCode: Int = 206789
  /**
   * Ids for the bottom navigation items built in setupNavigation, matched in
   * onNavigationItemSelected. Items exist only when their feature flag allows, so hasMenuItem
   * checks on these ids decide fallbacks. For example, goHome picks the card or profile tab when
   * there is no home item.
   */
  val homeMenuId: Int = 12300
  val cardMenuId: Int = 12301
  val profileMenuId: Int = 12302
  val servicesMenuId: Int = 12303
  val mapMenuId: Int = 12304
  val menuMenuId: Int = 12305
  /**
   * Toolbar kinds passed to setToolbarType, where 0 means hide both bars. toolbarMainType holds
   * the kind currently installed as the action bar, or 0 when hidden, so setWhiteToolbar and
   * setColoredToolbar can return early when asked for the bar already shown.
   */
  val toolbarWhiteType: Int = 1
  val toolbarColorType: Int = 2
  val toolbarSplashType: Int = 3
  val toolbarPinpadType: Int = 4
  var toolbarMainType: Int = 0
  /**
   * City list for the toolbar subtitle, the drawer and the city picker. Its first entry is the
   * fallback whenever the saved city id matches no item.
   */
  var mapItems: List<MapListItem> = emptyList()
  /**
   * Limits the NFC-off dialog in onResume to the first resume of this activity instance.
   */
  var firstResume: Boolean = true
  /**
   * Codes for startActivityForResult that onActivityResult branches on: the feedback photo chooser
   * or camera, ScanActivity, and the web page file chooser.
   */
  val photoRequestCode: Int = 2342
  val scanRequestCode: Int = 7763
  val filePickerRequestCode: Int = 4389

  /**
   * One instance of each per activity, created lazily by viewModels() on first access and kept
   * across configuration changes.
   */
  private val favoriteCardsViewModel by viewModels<FavoriteCardsViewModel>()
  val servicesViewModel by viewModels<ServicesViewModel>()
  private val bannersViewModel by viewModels<BannersViewModel>()
  private val faqViewModel by viewModels<FaqViewModel>()
  private val infoViewModel by viewModels<InfoViewModel>()
  val newsViewModel by viewModels<NewsViewModel>()
  val regionMapViewModel by viewModels<RegionMapViewModel>()
  val serverConnectViewModel by viewModels<ServerConnectViewModel>()
  val virtualCardViewModel by viewModels<VirtualCardViewModel>()

  var enabled: Boolean = true

  /**
   * Each field holds the most recently created instance of a screen, and this class never sets
   * them back to null. Code throughout therefore tests isVisible, not null, to learn which screen
   * is current.
   */
  var virtualCardSetupFragment: VirtualCardSetupFragment? = null
  var mapFragment: MapFragment? = null
  var aboutFragment: AboutFragment? = null
  /**
   * Back-arrow state kept here because onResume and loadingEnd reapply it to whichever toolbar is
   * installed as the action bar at that moment.
   */
  var homeAsUpEnabled: Boolean = false
  /**
   * Action to resume after a permission prompt sent with request code 0: 1 opens the map, 2 the
   * scanner, 3 the feedback photo picker, 4 the web file chooser. It is set just before
   * requestPermissions and read by handlePermissionRequest. Nothing here resets it, so the most
   * recent requester decides.
   */
  var pendingPermissionRequest: Int = 0
  lateinit var toolbar: Toolbar
  /**
   * When set, onLoadingStateChanged keeps the overlay up while any load runs. Once all loads are
   * done, it relaunches the activity with new_language.
   */
  var languageChangePending: Boolean = false
  lateinit var toolbarTitle: TextView
  /**
   * Only cleared here, by onLoadingStateChanged once every tracked load has finished.
   */
  var pendingHomeReset: Boolean = false
  lateinit var toolbarSubtitle: TextView
  lateinit var toolbarHomeTitle: TextView
  lateinit var toolbarHomeProfileIcon: ImageView
  lateinit var toolbarHomeNewsIconHolder: View
  lateinit var toolbarColored: Toolbar
  lateinit var toolbarColoredTitle: TextView
  lateinit var navigation: BottomNavigationView
  /**
   * Capture target from createImageFile. photoUri is its FileProvider uri handed to the camera
   * app, and both are read back in onActivityResult.
   */
  var tempPhotoFile: File? = null
  var selectedService: ServiceItem? = null
  var photoUri: Uri? = null
  /**
   * Set by setupNavigation(true). While set, the next menu or profile tab selection only clears it
   * instead of acting, and openDrawerItem only selects the menu tab.
   */
  var navigationLocked: Boolean = false
  var photoBytes: ByteArray? = null
  var currentActivity: NewMainActivity? = null
  /**
   * Set by the first top-level back press, which shows the exit snackbar. A second press while it
   * is still set locks back handling and posts the delayed task. onResume and onPause clear it and
   * dismiss the snackbar.
   */
  var exitPending: Boolean = false
  /**
   * While true, back presses, tab selections, drawer items, goToProfile and the city picker are
   * all ignored. onBackPressed sets it on the second exit press.
   */
  var backLocked: Boolean = false
  /**
   * Makes one menu tab selection skip opening the drawer sheet. openDrawerItem sets it when the
   * drawer is not showing, and the menu branch clears it after use.
   */
  var skipDrawer: Boolean = false
  /**
   * Cleared by loadingEnd. onResume skips reapplying the back arrow while it is true.
   */
  var isLoading: Boolean = false
  var paused: Boolean = false
  var reviewManager: ReviewManager? = null
  lateinit var bottomNavShadow: View
  /**
   * Makes observeVirtualCardWork attach its WorkManager observers once. Later calls launch a card
   * refresh instead.
   */
  var liveUpdatesStarted: Boolean = false
  lateinit var loadView: View
  lateinit var loadViewBlue: View
  lateinit var blueBG: View
  lateinit var rootView: ViewGroup
  lateinit var operationNotification: LinearLayout
  var cityPickerSheet: CityBottomSheetDialogFragment? = null
  var drawerSheet: DrawerBottomSheetDialogFragment? = null
  var homeFragment: HomeFragment? = null
  var servicesFragment: ServicesFragment? = null
  var pinpadFragment: PinpadFragment? = null
  var splashFragment: SplashFragment? = null
  var signupFragment: SignupFragment? = null
  var supportFragment: SupportFragment? = null
  var feedbackFragment: FeedbackFragment? = null
  var faqFragment: FaqFragment? = null
  var newsListFragment: NewsListFragment? = null
  var newsDetailFragment: NewsDetailFragment? = null
  var transportCardFragment: TransportCardFragment? = null
  var virtualCardIssueFragment: VirtualCardIssueFragment? = null
  var profileFragment: ProfileFragment? = null
  var menuFragment: MenuFragment? = null

  /**
   * super.onCreate and the App registration are wrapped. If they throw, restart stays true, all
   * setup is skipped, and the activity relaunches itself in a cleared task. If layout setup fails,
   * the method falls back to showSplash, and it relaunches only if that also throws.
   */
  public override fun onCreate(bundle: Bundle?) {
    val splashType = toolbarSplashType
    var restart = false
    try {
      super.onCreate(bundle)
      App.setCurrentActivity(this)
      currentActivity = this
    } catch (_: Exception) {
      restart = true
    }

    if (!restart) {
      try {
        // The in-app review manager is only created on API 24 and later, the same bound
        // showReviewDialogIfNeeded checks.
        if (Build.VERSION.SDK_INT >= 24) {
          reviewManager = ReviewManagerFactory.create(App.getContext())
        }
      } catch (_: Exception) {
      }

      // Dynamic link lookup for the launch intent. The listeners are registered with this
      // activity, so the Task API drops them when the activity stops.
      try {
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this, listeners.MainActivityListener(17))
            .addOnFailureListener(this, listeners.MainActivityListener(18))
      } catch (_: Exception) {
      }

      try {
        setContentView(R.layout.activity_new_main)
        overridePendingTransition(
            R.anim.fragment_transition_without_anim,
            R.anim.fragment_transition_without_anim
        )
        loadView = findViewById(R.id.loadView)
        loadViewBlue = findViewById(R.id.loadViewBlue)
        blueBG = findViewById(R.id.blueBG)
        rootView = findViewById(R.id.root)
        operationNotification = findViewById(R.id.operationNotification)
        val operationNotificationText: TextView = findViewById(R.id.operationNotificationText)
        bottomNavShadow = findViewById(R.id.bottomNavShadow)
        navigation = findViewById(R.id.bottom_navigation)
        layoutRoot = findViewById(R.id.root)
        // Window insets from the decor view are passed to SystemBarsInsetsListener for this
        // activity.
        window.decorView.setOnApplyWindowInsetsListener(SystemBarsInsetsListener(this))

        toolbar = findViewById(R.id.mainToolbar)
        toolbarTitle = toolbar.findViewById(R.id.ToolbarTitleTextView)
        toolbarSubtitle = toolbar.findViewById(R.id.ToolbarCityTextView)
        toolbarHomeTitle = toolbar.findViewById(R.id.ToolbarHomeTitleTextView)
        toolbarHomeProfileIcon = toolbar.findViewById(R.id.ToolbarProfileIcon)
        toolbarHomeProfileIcon.setOnClickListener(AccountClickListener(this, 1))
        toolbarHomeNewsIconHolder = toolbar.findViewById(R.id.newsIconHolder)

        toolbarColored = findViewById(R.id.mainBlueToolbar)
        toolbarColoredTitle = toolbarColored.findViewById(R.id.BlueToolbarTitleTextView)
        val toolbarColoredSubtitle: TextView = toolbarColored.findViewById(R.id.BlueToolbarCityTextView)

        // Starts with both toolbars hidden and the splash status-bar colour until a screen
        // installs its own toolbar.
        setToolbarType(0, splashType)

        // && binds tighter than ||, so either pair alone skips the splash. Example: PINPad_action
        // 8901 with no new_language goes to goToMain. PINPad_action 8900 with new_language false
        // shows the splash.
        if (intent.hasExtra("PINPad_action") &&
            intent.getIntExtra("PINPad_action", 8900) != 8900 ||
            intent.hasExtra("new_language") && intent.getBooleanExtra("new_language", false)
        ) {
          Logger.log("onCreate", "NEW_LANG = " + intent.getBooleanExtra("new_language", false), false)
          goToMain()
        } else {
          showSplash()
        }
        // Hides both loading overlays whichever branch was taken above.
        loadingEnd()
        return
      } catch (e: Exception) {
        try {
          Logger.log("Main", "ToSplash_E1", false)
          Logger.log("Main", e.localizedMessage, false)
          showSplash()
          return
        } catch (_: Exception) {
        }
      }
    }

    // Reached only when setup failed: relaunch with NEW_TASK and CLEAR_TASK so the broken instance
    // is discarded with its task.
    try {
      setToolbarType(0, splashType)
    } catch (_: Exception) {
    }
    startActivity(
        Intent(App.getContext(), NewMainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    try {
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    } catch (_: Exception) {
    }
  }

  /**
   * Hands the new intent to NewIntentHandler in lifecycleScope, then repeats the dynamic link
   * lookup for it.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    Logger.log("SAK", "onNewIntent", false)
    lifecycleScope.launch(block = NewIntentHandler(intent, this, null))
    try {
      Firebase.dynamicLinks
          .getDynamicLink(intent)
          .addOnSuccessListener(this, listeners.MainActivityListener(15))
          .addOnFailureListener(this, listeners.MainActivityListener(16))
    } catch (_: Exception) {
      Logger.log("DynamicLinks", "ERROR", false)
    }
  }

  /**
   * Dispatch by request code: splash update result, feedback photo, web file chooser, scanner. Any
   * exception in the first block ends the method silently. chooseFile decides whether a
   * file-picker result is delivered as a real uri in the second block or as Uri.EMPTY.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    var chooseFile = false
    try {
      App.setCurrentActivity(this)
      super.onActivityResult(requestCode, resultCode, data)
      // SplashFragment's own request code. The result is passed on only while the splash is
      // visible, and if that throws, the splash receives resultCode 0 instead.
      if (requestCode == SplashFragment.requestCode()) {
        try {
          if (splashFragment?.isVisible == true) {
            splashFragment?.onUpdateResult(resultCode)
          }
          return
        } catch (_: Exception) {
          splashFragment?.onUpdateResult(0)
          return
        }
      }

      // An OK result carrying a data uri is a gallery pick, read with ImageUtils.readImage, and
      // the camera file is then deleted. With no data the camera wrote into tempPhotoFile, which
      // readPhoto decodes using photoUri. The feedback fragment gets bytes only if it exists and
      // reading produced them.
      if (requestCode == photoRequestCode) {
        try {
          if (resultCode == RESULT_OK) {
            if (data != null && data.data != null) {
              try {
                photoBytes = ImageUtils.readImage(this, data.data)
              } catch (_: Exception) {
              }
              tempPhotoFile?.delete()
              val feedback = feedbackFragment
              if (feedback != null) {
                val bytes = photoBytes
                if (bytes != null) {
                  feedback.onPhotoSelected(bytes)
                  return
                }
              }
              return
            }
            // A null tempPhotoFile makes !! throw. The catch below logs and rethrows, and the
            // outer catch ends the method.
            photoBytes = ImageUtils.readPhoto(tempPhotoFile!!.absolutePath, this, photoUri)
            tempPhotoFile!!.delete()
            val feedback = feedbackFragment
            if (feedback != null) {
              val bytes = photoBytes
              if (bytes != null) {
                feedback.onPhotoSelected(bytes)
                return
              }
            }
            return
          }
          // A cancelled photo pick drops the unused capture file and hides the loading overlay.
          tempPhotoFile?.delete()
          loadingEnd()
          return
        } catch (exception: Exception) {
          Logger.log("GALLERY_BITMAP", "EXCEPTION ACTIVITY", false)
          throw exception
        }
      }

      // chooseFile becomes true only for an OK result while the visible services or home fragment
      // still shows its web view. Otherwise the page receives an array holding Uri.EMPTY, with
      // services taking priority over home.
      if (requestCode == filePickerRequestCode) {
        if (resultCode == RESULT_OK) {
          try {
            chooseFile =
                servicesFragment?.isVisible == true && servicesFragment?.isWebViewShown() == true ||
                    homeFragment?.isVisible == true && homeFragment?.isWebViewShown() == true
          } catch (_: Exception) {
            chooseFile = false
          }
        }

        if (!chooseFile) {
          if (servicesFragment?.isVisible == true) {
            servicesFragment?.onFilesChosen(arrayOf(Uri.EMPTY))
            return
          }
          homeFragment?.onFilesChosen(arrayOf(Uri.EMPTY))
          return
        }
      } else {
        // The scan result is forwarded only while the card fragment waits for one and data is
        // present. Every other request code stops here.
        if (requestCode == scanRequestCode) {
          if (transportCardFragment?.isWaitingForScan() == true && data != null) {
            transportCardFragment?.onScanResult(data)
            return
          }
        }
        return
      }
    } catch (_: Exception) {
      return
    }

    // Reached only for an OK file-picker result with a web view shown. A data uri means a picked
    // document. Without one the camera was used, and photoUri is delivered if a capture file
    // exists.
    try {
      if (data != null && data.data != null) {
        Logger.log("FILECHOSER_CODE", "FILE", false)
        val dataString = data.dataString
        if (dataString != null) {
          if (servicesFragment?.isVisible == true) {
            servicesFragment?.onFilesChosen(arrayOf(Uri.parse(dataString)))
            return
          }
          homeFragment?.onFilesChosen(arrayOf(Uri.parse(dataString)))
        }
        return
      }
      Logger.log("FILECHOSER_CODE", "PHOTO", false)
      if (tempPhotoFile?.absolutePath != null) {
        if (servicesFragment?.isVisible == true) {
          servicesFragment?.onFilesChosen(arrayOf(photoUri))
          return
        }
        homeFragment?.onFilesChosen(arrayOf(photoUri))
      }
      return
    } catch (_: Exception) {
    }

    // If delivering the result threw, the same Uri.EMPTY answer used for a cancelled pick is sent
    // instead.
    try {
      if (servicesFragment?.isVisible == true) {
        servicesFragment?.onFilesChosen(arrayOf(Uri.EMPTY))
      } else {
        homeFragment?.onFilesChosen(arrayOf(Uri.EMPTY))
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Marks the app as foreground and registers this activity. It then unpauses server polling,
   * refreshes virtual cards when flagged, sets up NFC, reapplies the back arrow, tidies snackbars
   * and makes HCEService the preferred card emulation service. Each step has its own try, so one
   * failure does not skip the rest.
   */
  public override fun onResume() {
    super.onResume()
    App.isForeground = true
    App.setCurrentActivity(this)
    var nfcAvailable = false
    try {
      serverConnectViewModel.paused = false
    } catch (_: Exception) {
    }
    try {
      if (virtualCardViewModel.needsRefresh) {
        virtualCardViewModel.refresh(true)
      }
    } catch (_: Exception) {
    }
    Logger.log("ON RESUME", "ON RESUME", false)
    try {
      MifareSession.enableNfcForeground(this)
      val nfcEnabled = try {
        val adapter = (App.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter
        adapter != null && adapter.isEnabled
      } catch (_: Exception) {
        false
      }
      // A device with no NFC adapter also counts as disabled here. The dialog is handed to
      // DelayedUiTask on a new thread only on the first resume.
      if (!nfcEnabled && firstResume) {
        firstResume = false
        val nfcDialog = NfcOffDialog(this, this)
        val task = helpers.DelayedUiTask(8, this, nfcDialog)
        paused = false
        Thread(task).start()
      }
    } catch (_: Exception) {
    }
    try {
      if (!isLoading && supportActionBar != null) {
        supportActionBar!!.setDisplayHomeAsUpEnabled(homeAsUpEnabled)
      }
    } catch (_: Exception) {
    }
    try {
      // A visible snackbar is dismissed unless its duration is -2, which keeps it. The exit prompt
      // is dismissed whenever exitPending is set.
      val current = snackbar
      if (current != null && current.fragment?.isVisible == true) {
        val shown = snackbar
        if (!(shown != null && shown.duration == -2) && shown != null) {
          shown.dismiss()
        }
      }
      if (exitPending) {
        exitPending = false
        snackbar?.dismiss()
      }
    } catch (_: Exception) {
    }
    // Only a true value is ever written to nfc_available here, and commit writes it synchronously.
    try {
      val available =
          (App.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter != null
      if (available) {
        val editor = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putBoolean("nfc_available", true)
        editor.commit()
      }
      nfcAvailable = available
    } catch (_: Exception) {
    }
    // CardEmulation.setPreferredService is only honoured for an activity in the foreground, which
    // is why it is set on every resume.
    if (nfcAvailable) {
      try {
        val adapter = NfcAdapter.getDefaultAdapter(this)
        if (adapter != null) {
          CardEmulation.getInstance(adapter)
              .setPreferredService(this, ComponentName(this, HCEService::class.java))
        }
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Each observer is bound to this activity's lifecycle. A registration failure is reported as
   * ApiException(-1), which falls to the generic error snackbar in handleError when the network is
   * up.
   */
  public override fun onStart() {
    super.onStart()
    try {
      regionMapViewModel.cities.observe(this, MainActivityObserver(this, 0))
      regionMapViewModel.errorMessage.observe(this, listeners.MainActivityListener(14))
      infoViewModel.isLoading.observe(this, MainActivityObserver(this, 1))
      regionMapViewModel.isLoading.observe(this, MainActivityObserver(this, 2))
      faqViewModel.isLoading.observe(this, MainActivityObserver(this, 3))
      newsViewModel.isLoading.observe(this, MainActivityObserver(this, 4))
    } catch (_: Exception) {
      handleError(ApiException(-1))
    }
  }

  public override fun onStop() {
    super.onStop()
    // The observers onStart adds go here, so each start leaves one of each.
    try {
      // removeObservers(this) drops every observer this activity owns on these six LiveData
      // objects, not only those added in onStart. Each onStart then starts from none.
      listOf(regionMapViewModel.cities, regionMapViewModel.errorMessage, infoViewModel.isLoading,
          regionMapViewModel.isLoading, faqViewModel.isLoading, newsViewModel.isLoading).forEach { it.removeObservers(this) }
    } catch (_: Exception) {
    }
  }

  public override fun onPause() {
    super.onPause()
    App.isForeground = false
    try {
      // Server polling is paused only while the app is offline; when connected it keeps its
      // current state.
      if (!App.isConnected) {
        serverConnectViewModel.paused = true
      }
    } catch (_: Exception) {
    }
    paused = true

    try {
      // Foreground dispatch has to be turned off before the activity leaves the foreground, and it
      // is only touched when an enabled adapter exists.
      val nfcAdapter = NfcAdapter.getDefaultAdapter(baseContext)
      if (nfcAdapter != null && nfcAdapter.isEnabled) {
        nfcAdapter.disableForegroundDispatch(this)
      }
    } catch (_: Exception) {
    }

    try {
      if (exitPending) {
        exitPending = false
        snackbar?.dismiss()
      }
    } catch (_: Exception) {
    }
  }

  /**
   * A result for locationPermissionRequestCode answers the web geolocation request. Otherwise the
   * result goes to the splash if it is visible. If the splash is only added, it is tried first
   * with handlePermissionRequest as the fallback on error, and in every other case
   * handlePermissionRequest resumes the saved action.
   */
  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // Continues the action that asked for the permissions.
    fun handlePermissionRequest() {
      // Request code 0 is the code used by every requestPermissions call in this class. Case 2
      // needs every entry granted. Case 3 only needs a non-empty result. Case 4 checks the
      // services and home web views independently.
      when (pendingPermissionRequest) {
        1 -> goToMapFragment()
        2 -> {
          if (transportCardFragment?.isWaitingForScan() == true && requestCode == 0) {
            if (grantResults.isEmpty()) {
              showSnackbar(0, getString(R.string.snackbarErrorCameraPermission))
              return
            }
            // A single denied entry is enough to show the camera snackbar and stop.
            for (result in grantResults) {
              if (result != PackageManager.PERMISSION_GRANTED) {
                showSnackbar(0, getString(R.string.snackbarErrorCameraPermission))
                return
              }
            }
            if (transportCardFragment?.isWaitingForScan() == true) {
              openScanner()
            }
          }
        }
        3 -> {
          if (feedbackFragment?.isVisible == true && requestCode == 0) {
            if (grantResults.isEmpty()) {
              showSnackbar(0, getString(R.string.snackbarErrorCameraPhotoPermission))
              return
            }
            // photoRequested was cleared before the prompt, so pickFeedbackPhoto now goes straight
            // to building intents from whatever permissions were granted.
            if (feedbackFragment?.isVisible == true) {
              pickFeedbackPhoto()
            }
          }
        }
        4 -> {
          if (servicesFragment?.isWebViewShown() == true && requestCode == 0) {
            openFileChooser()
          }
          if (homeFragment?.isWebViewShown() == true && requestCode == 0) {
            openFileChooser()
          }
        }
      }
    }

    // grantResults[0] alone decides the answer, and an empty array counts as denied.
    if (requestCode == locationPermissionRequestCode) {
      if (servicesFragment?.isWebViewShown() == true) {
        val services = servicesFragment
        if (services != null) {
          val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
          try {
            val controller = services.webController
            if (controller != null) {
              controller.geolocationCallback?.invoke(controller.geolocationOrigin, granted, false)
            }
          } catch (_: Exception) {
          }
        }
      }
      if (homeFragment?.isWebViewShown() == true) {
        val home = homeFragment
        if (home != null) {
          val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
          try {
            val controller = home.webController
            if (controller != null) {
              controller.geolocationCallback?.invoke(controller.geolocationOrigin, granted, false)
            }
          } catch (_: Exception) {
          }
        }
      }
    } else if (splashFragment?.isVisible == true) {
      // While the splash is visible it gets the raw result and handlePermissionRequest is not run.
      splashFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    } else if (splashFragment?.isAdded == true) {
      try {
        splashFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
      } catch (_: Exception) {
        try {
          handlePermissionRequest()
        } catch (_: Exception) {
        }
      }
    } else {
      try {
        handlePermissionRequest()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * The first visible screen in this order handles the press: splash, signup, home detail or web
   * view, card, virtual card issue, services, map, menu/news/FAQ/about, profile, support, PIN pad,
   * news detail, feedback, virtual card setup. When none applies, or a branch falls through, the
   * two-press exit logic at the end runs.
   */
  override fun onBackPressed() {
    if (backLocked) {
      return
    }

    Logger.log("BACK", "NOW", false)

    // Hides the soft keyboard first, so a back press that closes a screen does not leave the
    // keyboard over the next one.
    try {
      val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    } catch (_: Exception) {
    }

    // finishAffinity closes this activity and every activity below it with the same affinity,
    // ending the app from the splash.
    if (splashFragment?.isVisible == true) {
      splashFragment?.requireActivity()?.finishAffinity()
      return
    }

    prepareTransition()
    if (signupFragment?.isVisible == true) {
      signupFragment?.navigateBack()
      return
    }
    // With both a detail and a web view shown, one press makes the web view go back and also
    // closes the detail.
    if (homeFragment?.isVisible == true) {
      if (homeFragment?.isDetailShown() == true || homeFragment?.isWebViewShown() == true) {
        val home = homeFragment
        if (home != null) {
          if (home.isWebViewShown()) {
            home.webController?.goBack()
          }
          if (home.isDetailShown()) {
            home.lifecycleScope.launch(block = fragments.CloseHomeDetail(home, null))
          }
        }
        return
      }
    }
    // Inside the card flow the fragment navigates back itself. At its root screen the press goes
    // home only when a home tab exists; otherwise it falls through to later checks and may reach
    // the exit prompt.
    if (transportCardFragment?.isVisible == true) {
      if (transportCardFragment?.isOnRootScreen() != true) {
        transportCardFragment?.navigateBack()
        return
      }
      if (hasMenuItem(homeMenuId)) {
        goHome()
        return
      }
    }
    if (virtualCardIssueFragment?.isVisible == true) {
      virtualCardIssueFragment?.navigateBack()
      return
    }
    if (servicesFragment?.isVisible == true) {
      if (servicesFragment?.isWebViewShown() == true) {
        val services = servicesFragment
        if (services != null && services.isWebViewShown()) {
          services.webController?.goBack()
        }
      } else {
        goHome()
      }
      return
    }
    // Goes home unless the phone-layout list is shown or the drawer is open. Trace: phone layout
    // with the list visible and the drawer closed hides the list and swaps the list and map menu
    // icons. On a non-phone layout with the drawer closed, goHome runs.
    if (mapFragment?.isVisible == true) {
      val map = mapFragment
      val listShown = map != null && map.listView.visibility == View.VISIBLE
      if (!listShown || !BaseActivity.isPhoneLayout()) {
        val drawerOpen = mapFragment?.drawerLayout?.isOpen == true
        if (!drawerOpen) {
          goHome()
          return
        }
      }
      val currentMap = mapFragment!!
      val layout = currentMap.drawerLayout
      if (layout != null && layout.isOpen) {
        currentMap.drawerLayout?.close()
      } else if (currentMap.listView.visibility == View.VISIBLE) {
        if (BaseActivity.isPhoneLayout()) {
          try {
            val listItem = currentMap.menu.findItem(R.id.listIconMenu)
            val mapItem = currentMap.menu.findItem(R.id.mapIconMenu)
            listItem.isVisible = true
            mapItem.isVisible = false
          } catch (_: Exception) {
          }
          currentMap.listView.visibility = View.GONE
          currentMap.listTopHolder.visibility = View.GONE
        }
      }
      return
    }
    if (menuFragment?.isVisible == true) {
      goHome()
      return
    }
    if (newsListFragment?.isVisible == true) {
      goHome()
      return
    }
    if (faqFragment?.isVisible == true) {
      goHome()
      return
    }
    if (aboutFragment?.isVisible == true) {
      goHome()
      return
    }
    // When childScreen is not visible the profile fragment handles back itself. Otherwise the
    // press goes home if a home tab exists, or if a card tab exists and the user is registered. If
    // neither holds it falls through.
    if (profileFragment?.isVisible == true) {
      if (profileFragment?.childScreen?.isVisible != true) {
        profileFragment!!.navigateBack()
        return
      }
      if (hasMenuItem(homeMenuId)) {
        goHome()
        return
      }
      if (hasMenuItem(cardMenuId) && Session.isRegistered()) {
        goHome()
        return
      }
    }
    if (supportFragment?.isVisible == true) {
      goHome()
      return
    }
    // Action 8900 falls through to the checks below. For 8901 or 8903 with digits entered, a press
    // only clears the digits. Example: 8901 with enteredPin "12" clears it, and the next press
    // disables the PIN and closes the pad. With 8903 that next press opens signup with requestCard
    // true instead.
    if (pinpadFragment?.isVisible == true) {
      val pinpad = pinpadFragment
      if (!(pinpad != null && pinpad.action == 8900)) {
        if (pinpad != null) {
          if (pinpad.action != 8901 && pinpad.action != 8903 || pinpad.enteredPin.isEmpty()) {
            if (pinpad.action == 8901 || pinpad.action == 8903) {
              Session.setPinEnabled(false)
            }
            if (pinpad.action == 8903) {
              (pinpad.requireActivity() as NewMainActivity).goToSignupFragment(true)
            } else {
              pinpad.close()
            }
          } else {
            pinpad.enteredPin = ""
            pinpad.updatePinView()
          }
        }
        return
      }
    }
    if (newsDetailFragment?.isVisible == true) {
      goToNewsListFragment()
      return
    }
    if (feedbackFragment?.isVisible == true) {
      feedbackFragment?.navigateBack()
      return
    }
    // A finished setup leads to the card tab when the transport card feature is on, otherwise
    // home. An unfinished setup returns to operations.
    if (virtualCardSetupFragment?.isVisible == true) {
      if (virtualCardSetupFragment?.finished == true) {
        if (Features.isTransportCardEnabled()) {
          goToCard()
        } else {
          goHome()
        }
      } else {
        goToOperationsFragment()
      }
      return
    }

    // First press sets exitPending, shows the snackbar and posts MainActivityTask 2 after 3000 ms.
    // A press while exitPending is still set locks all back handling and posts MainActivityTask 1
    // after 220 ms.
    if (exitPending) {
      exitPending = false
      backLocked = true
      Handler(Looper.getMainLooper()).postDelayed(MainActivityTask(this, 1), 220L)
    } else {
      exitPending = true
      showSnackbar(0, getString(R.string.snackbarPressToExit))
      Handler(Looper.getMainLooper()).postDelayed(MainActivityTask(this, 2), 3000L)
    }
  }

  /**
   * Entry into the main UI after the splash or a relaunch. While offline it observes server status
   * and launches WaitForServer. It stores first-launch as false and requests only the data sets
   * that are still null or empty, so a repeat call reuses loaded data. Favourites are always
   * reloaded.
   */
  fun goToMain() {
    App.initialize()
    if (!App.isConnected) {
      serverConnectViewModel.status.observe(this, MainActivityObserver(this, 9))
      val model = serverConnectViewModel
      model.viewModelScope.launch(block = WaitForServer(model, null))
    }

    prepareTransition()
    if (Session.firstLaunch) {
      Session.firstLaunch = false
      val editor = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
      editor.putBoolean("first-launch", false)
      editor.commit()
    }

    val regionName = regionMapViewModel.regionName.value
    if (regionName == null || regionName.isEmpty()) {
      regionMapViewModel.loadRegion()
    }

    val newsData = newsViewModel.news.value
    if (newsData == null || newsData.isEmpty()) {
      newsViewModel.loadNews()
    }

    val serviceData = servicesViewModel.services.value
    if (serviceData == null || serviceData.isEmpty()) {
      servicesViewModel.loadServices()
    }

    val bannerData = bannersViewModel.banners.value
    if (bannerData == null || bannerData.isEmpty()) {
      bannersViewModel.loadBanners()
    }

    val infoData = infoViewModel.info.value
    if (infoData == null || infoData.isEmpty()) {
      infoViewModel.loadInfo()
    }

    favoriteCardsViewModel.loadFavorites(false)
    // The virtual card flag gates the preload, the WorkManager observers, the card load when none
    // are cached, and the token refresh.
    if (Features.isVirtualCardEnabled()) {
      val model = virtualCardViewModel
      model.viewModelScope.launch(block = fragments.PreloadCards(model, null))
      observeVirtualCardWork()
      if (Features.isVirtualCardEnabled()) {
        val virtualCardData = virtualCardViewModel.cards.value
        if (virtualCardData == null || virtualCardData.isEmpty()) {
          virtualCardViewModel.loadCards()
        }
      }
      try {
        if (Features.isVirtualCardEnabled()) {
          virtualCardViewModel.refreshTokens()
        }
      } catch (_: Exception) {
      }
    }

    // The overlay is shown here. Some routes below end it directly, and the others leave it to the
    // loading observers.
    loadingStart()
    if (splashFragment?.isVisible == true) {
      val transaction = supportFragmentManager.beginTransaction()
      transaction.remove(splashFragment!!)
      transaction.commit()
    }
    setToolbarType(toolbarWhiteType, null)
    // The menu is rebuilt with navigation unlocked. The services tab depends on
    // servicesViewModel.services at this moment, so if services have not loaded yet and are not
    // set to always show, the tab is left out.
    setupNavigation(false)

    // A notification carrying number opens the card tab only when online, registered and the
    // transport card feature is on. Otherwise routing continues below.
    if (intent.hasExtra("number") && App.isConnected) {
      if (Session.isRegistered()) {
        if (Features.isTransportCardEnabled()) {
          Logger.log("Notification", "onMain", false)
          goToCard()
          return
        }
      }
    }

    // nid is read as a string and parsed in base 10, or as an int extra when the string is missing
    // or empty. Example: "42" becomes 42. An int extra makes getStringExtra return null, so
    // getIntExtra supplies the id, with -1 when absent.
    if (intent.hasExtra("nid")) {
      val itemId = intent.getStringExtra("nid")
      val notificationId =
          if (itemId == null || itemId.isEmpty()) intent.getIntExtra("nid", -1) else itemId.toInt(10)
      lifecycleScope.launch(block = ShowNewsDetail(this, notificationId, null))
    } else if (intent.hasExtra("PINPad_action") &&
        intent.getIntExtra("PINPad_action", 8900) != 8900 &&
        intent.getIntExtra("PINPad_action", 8900) != 8903 ||
        intent.hasExtra("new_language") && intent.getBooleanExtra("new_language", false)
    ) {
      // Reached for a PIN pad action other than 8900 and 8903, or a set new_language flag.
      // Example: action 8903 does not match, so it continues to the payment link check. onCreate
      // excludes only 8900, so 8903 does reach goToMain.
      Logger.log("onMain", "NEW_LANG = " + intent.getBooleanExtra("new_language", false), false)
      loadingEnd()
      try {
        intent.removeExtra("new_language")
      } catch (_: Exception) {
      }
      goToProfile()
    } else {
      // A return link is an ACTION_VIEW intent whose data starts with the app's scheme prefix and
      // contains ://payment/complete. Any exception, including missing data, counts as false.
      val isPaymentDeeplink = try {
        val action = intent.action
        val data = intent.data
        if (Intent.ACTION_VIEW == action) {
          val link = data.toString()
          (link.startsWith("transpay-40") || link.startsWith("transpay-40")) &&
              link.contains("://payment/complete")
        } else {
          false
        }
      } catch (_: Exception) {
        false
      }

      if (isPaymentDeeplink) {
        var decrypted = ""
        // The operation saved before the payment is kept encrypted in the settings.
        val operation: PaymentOperation? = try {
          val gson = Gson()
          val stored = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deeplink-operation", "")
          if (!(stored == null || stored.isEmpty())) {
            try {
              // The stored text decodes to ciphertext, and Session.encryptionKey is the AES key.
              // The IV is the first 16 bytes of SHA-256 applied twice to that key, so the same key
              // always yields the same IV. Decryption uses CBC with PKCS7 padding from the SC
              // provider, and any failure leaves decrypted empty.
              val encrypted = Codec.decode(stored)
              val key = Session.encryptionKey()
              val ivSource = Session.encryptionKey()!!
              val digest = MessageDigest.getInstance("SHA-256", "SC")
              digest.update(ivSource)
              val keyHash = digest.digest()
              val iv = ByteArray(16)
              val ivDigest = MessageDigest.getInstance("SHA-256", "SC")
              ivDigest.update(keyHash)
              val ivHash = ivDigest.digest()
              System.arraycopy(ivHash, 0, iv, 0, 16)
              val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
              cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
              decrypted = Base64Helper.bytesToText(cipher.doFinal(encrypted))
            } catch (_: Exception) {
            }
            // Parsed into a PaymentOperation only when decryption produced text; otherwise the
            // operation is null.
            if (decrypted.length > 0) gson.fromJson(decrypted, PaymentOperation::class.java) else null
          } else {
            null
          }
        } catch (_: Exception) {
          null
        }

        // The stored operation is removed in both branches, so each saved operation is acted on at
        // most once. With an operation, the card tab is selected and the card screen opens with
        // it.
        if (operation != null) {
          val editor = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
          editor.remove("deeplink-operation")
          editor.commit()
          navigation.selectedItemId = cardMenuId
          openTransportCard(operation = operation)
        } else {
          val editor = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
          editor.remove("deeplink-operation")
          editor.commit()
          // Example: payment flags both off leads home whatever the pending flag says. Either
          // payment flag with pending operations on leads to the operations screen.
          if (!Features.isPaymentEnabled() && !Features.isAltPaymentEnabled() ||
              !Features.isPendingOperationsEnabled()
          ) {
            goHome()
          } else {
            goToOperationsFragment()
          }
        }
      } else {
        // An ordinary launch still clears any leftover stored operation. A shortcut extra is used
        // only with the virtual card feature on; otherwise the app goes home.
        val editor = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.remove("deeplink-operation")
        editor.commit()
        if (intent.hasExtra("shortcut")) {
          if (Features.isVirtualCardEnabled()) {
            handleShortcut(intent)
            return
          }
        }
        goHome()
      }
    }
  }

  /**
   * Shows the review prompt only when all of these hold: API 24 or later, a validated internet
   * connection, AppHelpers.writeCounted, not asked too often, not the one excluded device, at
   * least 3 successful writes, and at least 23 days since the last question. Any exception counts
   * as no prompt.
   */
  fun showReviewDialogIfNeeded() {
    val showDialog = try {
      if (Build.VERSION.SDK_INT >= 24) {
        val hasInternet = try {
          val connectivityManager =
              App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
          val internetProperties =
              connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
          internetProperties != null &&
              internetProperties.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
              internetProperties.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (_: Exception) {
          Logger.log("INTERNET CHECK", "EXCEPTION", false)
          false
        }
        if (hasInternet && helpers.AppHelpers.writeCounted) {
          val alreadyAsked = try {
            // Counts as already asked when viewed-before is true or question-count has reached 3.
            // Example: count 2 with viewed-before false means not yet asked.
            !(!App.getContext().getSharedPreferences("review_status", Context.MODE_PRIVATE).getBoolean("viewed-before", false) &&
                App.getContext().getSharedPreferences("review_status", Context.MODE_PRIVATE).getInt("question-count", 0) < 3)
          } catch (_: Exception) {
            true
          }
          if (!alreadyAsked &&
              (DeviceInfo.manufacturer() != "Xiaomi" || DeviceInfo.model() != "Redmi Note 8 Pro")
          ) {
            if (App.getContext().getSharedPreferences("review_status", Context.MODE_PRIVATE).getInt("success-writing-count", 0) >= 3) {
              // Example: last asked 30 days ago gives 30, which passes. Never asked leaves the
              // stored time at 0, so elapsed is huge and passes. A clock set back gives a
              // non-positive elapsed, treated as 0 days, which fails.
              val elapsed = System.currentTimeMillis() -
                  App.getContext().getSharedPreferences("review_status", Context.MODE_PRIVATE).getLong("question-last-time", 0L)
              (if (elapsed > 0L) TimeUnit.MILLISECONDS.toDays(elapsed) else 0L) >= 23L
            } else {
              false
            }
          } else {
            false
          }
        } else {
          false
        }
      } else {
        false
      }
    } catch (_: Exception) {
      false
    }

    if (showDialog) {
      val dialog = MessageDialog(this)
      dialog.setCancelable(false)
      dialog.setTitle(getString(R.string.reviewDialogTitle))
      dialog.setMessage(getString(R.string.reviewDialogMessage))
      dialog.setPositiveButton(
          getString(R.string.reviewCompleteDialogPositive),
          listeners.MainClickListener(1, this, dialog),
          null
      )
      dialog.setNegativeButton(
          getString(R.string.reviewCompleteDialogNegative),
          ReviewNegativeListener(dialog, 0),
          ContextCompat.getColor(this, R.color.reviewQuestionNegativeColor)
      )
      dialog.show()
    }
  }

  /**
   * An empty id is ignored. The visible home screen gets the banner listener and a
   * ShowHomeWaitingOperation launch. Otherwise the card root screen's NFC fragment gets the
   * listener and ShowCardWaitingOperation. Both need a payment flag and the pending operations
   * flag, and no other screen shows anything.
   */
  fun showWaitingOperationNotification(operationId: String, requestId: Int?) {
    if (operationId.length > 0) {
      if (homeFragment?.isVisible == true) {
        val home = homeFragment
        if (home != null) {
          Logger.log("Intent EXTRAS", "showWaitingOperatinNotification HOME", false)
          if ((Features.isPaymentEnabled() || Features.isAltPaymentEnabled()) &&
              Features.isPendingOperationsEnabled()
          ) {
            home.waitingOperationNotificationContainer.setOnClickListener(
                listeners.MainClickListener(21, home, requestId)
            )
            val model = home.viewModel
            val context = home.requireContext()
            model.viewModelScope.launch(block = fragments.ShowHomeWaitingOperation(model, operationId, requestId, context, null))
          }
        }
      } else if (isTransportCardShown()) {
        val card = transportCardFragment
        if (card != null) {
          Logger.log("Notification", "ShowTC", false)
          val nfcFragment = card.cardNfcFragment
          if (nfcFragment != null) {
            if ((Features.isPaymentEnabled() || Features.isAltPaymentEnabled()) &&
                Features.isPendingOperationsEnabled()
            ) {
              Logger.log("Notification", "ShowFragment", false)
              nfcFragment.operationMessageFrame.setOnClickListener(
                  listeners.MainClickListener(19, requestId, nfcFragment)
              )
              val model = nfcFragment.cardNfcViewModel
              val context = nfcFragment.requireContext()
              model.viewModelScope.launch(block = fragments.ShowCardWaitingOperation(model, operationId, requestId, context, null))
            }
          }
        }
      }
    }
  }

  fun onLoadingStateChanged() {
    // A null loading value counts as finished, so view models that have not posted yet do not hold
    // the overlay.
    if (regionMapViewModel.isLoading.value != true &&
        faqViewModel.isLoading.value != true &&
        newsViewModel.isLoading.value != true &&
        infoViewModel.isLoading.value != true &&
        bannersViewModel.isLoading.value != true &&
        servicesViewModel.isLoading.value != true
    ) {
      if (pendingHomeReset) {
        pendingHomeReset = false
      }

      // When a language change waits, the activity relaunches into a cleared task with
      // new_language, which goToMain then routes to the profile, with no animation.
      if (languageChangePending) {
        languageChangePending = false
        val intent = Intent(App.getContext(), NewMainActivity::class.java)
        intent.putExtra("new_language", true)
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
      } else {
        // The overlay stays while the signup child screen is showing.
        if (signupFragment?.isVisible == true) {
          if (signupFragment?.childScreen?.isVisible == true) {
            return
          }
        }
        Logger.log("LOADING CHECK ", "STOP", false)
        loadingEnd()
      }
    } else if (languageChangePending) {
      // Some load still runs while a language change waits, so the overlay is kept up until all
      // finish.
      loadingStart()
    }
  }

  /**
   * AppSnackbar keeps its state in static fields shared with other screens. Message, action and
   * pending handler callbacks are reset before the single shared instance is reused, so nothing
   * from a previous snackbar carries over. The registration action uses AccountClickListener with
   * 0, and the duration is 5000.
   */
  fun showRegistrationSnackbar() {
    snackbar?.dismiss()
    val fragmentManager = supportFragmentManager
    AppSnackbar.message = ""
    AppSnackbar.actionText = ""
    AppSnackbar.actionListener = null
    try {
      AppSnackbar.handler?.removeCallbacksAndMessages(null)
    } catch (_: Exception) {
    }
    AppSnackbar.fragmentManager = fragmentManager
    if (AppSnackbar.instance == null) {
      AppSnackbar.instance = AppSnackbar()
    }
    snackbar = AppSnackbar.instance!!
    val actionText = getString(R.string.snackbarRegistrationButton)
    AppSnackbar.actionListener = AccountClickListener(this, 0)
    AppSnackbar.actionText = actionText
    val current = snackbar
    if (current != null) {
      current.duration = 5000
    }
    if (current != null) {
      AppSnackbar.message = getString(R.string.snackbarRegistrationMessage)
    }
    Logger.log("SNACKBAR", "SHOW ACTIVITY1", false)
    snackbar?.show()
  }

  /**
   * Each sheet is dismissed only when visible. The operation notification is hidden too, and an
   * error there is ignored.
   */
  fun dismissBottomSheets() {
    Logger.log("WithoutDrawer", skipDrawer.toString(), false)
    if (drawerSheet?.isVisible == true) {
      drawerSheet!!.dismiss()
    }
    if (cityPickerSheet?.isVisible == true) {
      cityPickerSheet?.dismiss()
    }
    try {
      hideOperationNotification()
    } catch (_: Exception) {
    }
  }

  fun isSplashVisible(): Boolean {
    return try {
      splashFragment?.isVisible == true
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Uses the app-specific pictures folder on external storage. getExternalFilesDir returns null
   * when that storage is unavailable, which makes !! throw. Callers catch this and drop the camera
   * option. Each call creates a new file named tmp*.jpg.
   */
  @Throws(IOException::class)
  fun createImageFile() {
    val galleryDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
    if (!galleryDir.exists()) {
      galleryDir.mkdirs()
    }
    tempPhotoFile = File.createTempFile("tmp", ".jpg", galleryDir)
  }

  /**
   * Without camera permission the request is resumed later through pendingPermissionRequest 2, in
   * handlePermissionRequest.
   */
  fun openScanner() {
    if (hasPermissions(arrayOf(Manifest.permission.CAMERA))) {
      startActivityForResult(Intent(this, ScanActivity::class.java), scanRequestCode)
    } else {
      pendingPermissionRequest = 2
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
    }
  }

  /**
   * Items get increasing order values, so the bar shows them in the order added. Example: home
   * off, card on, services off, map on gives card 0, profile 1, map 2, menu 3. Profile appears
   * only when there is no home item, and menu is always last.
   */
  fun setupNavigation(panelHidden: Boolean) {
    navigationLocked = panelHidden
    navigation.menu.clear()
    navigation.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED

    var itemIndex = 0
    if (Features.isHomeEnabled()) {
      navigation.menu.add(0, homeMenuId, 0, "").apply {
        setIcon(R.drawable.ic_nav_main)
        title = getString(R.string.bottomNavTitleHomе)
      }
      itemIndex = 1
    }

    if (Features.isCardEnabled()) {
      navigation.menu.add(0, cardMenuId, itemIndex, "").apply {
        setIcon(R.drawable.ic_nav_card)
        title = getString(R.string.bottomNavTitleCard)
      }
      itemIndex += 1
    }

    if (!hasMenuItem(homeMenuId)) {
      navigation.menu.add(0, profileMenuId, itemIndex, "").apply {
        setIcon(R.drawable.ic_nav_profile)
        title = getString(R.string.bottomNavTitleProfile)
      }
      itemIndex += 1
    }

    if (Features.isServicesEnabled()) {
      val serviceList = servicesViewModel.services.value
      // Services are shown when the list is non-empty or the always-shown flag is set.
      if (!(serviceList == null || serviceList.isEmpty()) || Features.isServicesAlwaysShown()) {
        navigation.menu.add(0, servicesMenuId, itemIndex, "").apply {
          setIcon(R.drawable.ic_nav_service)
          title = getString(R.string.bottomNavTitleService)
        }
        itemIndex += 1
      }
    }

    if (Features.isMapEnabled()) {
      navigation.menu.add(0, mapMenuId, itemIndex, "").apply {
        setIcon(R.drawable.ic_nav_map)
        title = getString(R.string.bottomNavTitleMap)
      }
      itemIndex += 1
    }

    navigation.menu.add(0, menuMenuId, itemIndex, "").apply {
      setIcon(R.drawable.ic_nav_menu)
      title = getString(R.string.bottomNavTitleMenu)
    }

    // Listeners are set again on every rebuild, replacing the previous ones.
    navigation.setOnItemReselectedListener(MainActivityObserver(this, 10))
    navigation.setOnItemSelectedListener(MainActivityObserver(this, 11))
  }

  /**
   * Asks for camera and gallery permission only when the feedback fragment requested a photo; that
   * request is consumed at once. It then builds a camera intent if the camera is granted and a
   * handler resolves, and a gallery pick if gallery access is granted. The gallery leads a chooser
   * that offers the camera as an extra option; the camera alone is started directly.
   */
  fun pickFeedbackPhoto() {
    val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
    val sdkVersion = Build.VERSION.SDK_INT
    val galleryPermissions = if (sdkVersion >= 33) {
      arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    } else {
      arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    val allPermissions = if (sdkVersion >= 33) {
      arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
    } else {
      arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    try {
      val feedback = feedbackFragment
      val photoRequested = if (feedback != null) {
        if (feedback.photoRequested) {
          feedback.photoRequested = false
          true
        } else {
          false
        }
      } else {
        false
      }
      // Asks once for both permissions, with READ_MEDIA_IMAGES replacing READ_EXTERNAL_STORAGE on
      // API 33 and later. pendingPermissionRequest 3 brings the flow back here.
      if (photoRequested && !hasPermissions(allPermissions)) {
        pendingPermissionRequest = 3
        ActivityCompat.requestPermissions(
            this,
            if (sdkVersion >= 33) {
              arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
            } else {
              arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
            },
            0
        )
        return
      }
    } catch (_: Exception) {
    }

    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    var cameraIntent: Intent? = null
    var galleryIntent: Intent? = null
    if (hasPermissions(cameraPermissions)) {
      try {
        photoBytes = null
        Logger.log("TakePhoto", "createImageFile", false)
        createImageFile()
        Logger.log("TakePhoto", "createIntent", false)
        if (captureIntent.resolveActivity(packageManager) != null) {
          Logger.log("TakePhoto", "createauthorites", false)
          val authority = packageName + ".fileprovider"
          Logger.log("TakePhoto", "createUri", false)
          photoUri = FileProvider.getUriForFile(this, authority, tempPhotoFile!!)
          Logger.log("TakePhoto", "createputExtra", false)
          captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
          cameraIntent = captureIntent
        }
      } catch (_: Exception) {
        cameraIntent = null
      }
    }
    if (hasPermissions(galleryPermissions)) {
      galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI)
    }
    // The snackbar shows when the camera is denied and the gallery is denied or gave no intent.
    // Example: camera granted but no camera app resolves, with gallery denied, reaches the else
    // branch with neither intent, so nothing starts.
    if (!hasPermissions(cameraPermissions) &&
        (!hasPermissions(galleryPermissions) || galleryIntent == null && cameraIntent == null)
    ) {
      showSnackbar(0, getString(R.string.snackbarErrorCameraPhotoPermission))
    } else {
      if (galleryIntent != null) {
        val intents = if (cameraIntent != null) arrayOf<Parcelable>(cameraIntent) else arrayOf<Parcelable>()
        val chooser = Intent(Intent.ACTION_CHOOSER)
        chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent)
        chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.feedbackPhotoPickerTitle))
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
        startActivityForResult(chooser, photoRequestCode)
      } else if (cameraIntent != null) {
        startActivityForResult(cameraIntent, photoRequestCode)
      }
    }
  }

  /**
   * The title always goes to both toolbars. Home mode shows it in the home title view and hides
   * the plain titles. The news icon is hidden while home shows news, banners or its web view.
   * Outside home mode all home-only widgets are hidden.
   */
  fun setToolbarTitle(title: String, subtitle: String? = null, clickable: Boolean = false, isHomeScreen: Boolean = false) {
    toolbarTitle.text = title
    toolbarColoredTitle.text = title
    if (isHomeScreen) {
      toolbarHomeTitle.text = title
      toolbarTitle.visibility = View.GONE
      toolbarColoredTitle.visibility = View.GONE
      val home = homeFragment
      if (home != null && home.isVisible &&
          (home.newsFragment.isVisible || home.getBannerFragment().isVisible || home.isWebViewShown())
      ) {
        toolbarHomeNewsIconHolder.visibility = View.GONE
      } else {
        toolbarHomeNewsIconHolder.visibility = View.VISIBLE
      }
    } else {
      toolbarHomeTitle.text = ""
      toolbarTitle.visibility = View.VISIBLE
      toolbarColoredTitle.visibility = View.VISIBLE
      toolbarHomeProfileIcon.visibility = View.GONE
      toolbarHomeTitle.visibility = View.GONE
      toolbarHomeNewsIconHolder.visibility = View.GONE
    }

    App.setTextColor(R.color.appToolbarTitleUnclickableColor, toolbarTitle)

    // An empty subtitle hides the subtitle line except on home. Clickable home titles use
    // CityTitleClickListener variant 0, and clickable subtitles use variant 1. Otherwise the
    // subtitle shows with a no-op listener.
    if ((subtitle == null || subtitle.isEmpty()) && !isHomeScreen) {
      toolbarSubtitle.visibility = View.GONE
    } else if (clickable) {
      if (isHomeScreen) {
        toolbarSubtitle.visibility = View.GONE
        toolbarHomeTitle.text = title
        App.setTextColor(R.color.appToolbarCityHomeColor, toolbarHomeTitle)
        toolbarHomeTitle.setOnClickListener(CityTitleClickListener(this, clickable, 0))
      } else {
        toolbarSubtitle.visibility = View.VISIBLE
        toolbarSubtitle.text = subtitle
        App.setTextColor(R.color.appToolbarSubtitleClickableColor, toolbarSubtitle)
        toolbarSubtitle.setOnClickListener(CityTitleClickListener(this, clickable, 1))
      }
    } else {
      toolbarSubtitle.visibility = View.VISIBLE
      toolbarSubtitle.text = subtitle
      App.setTextColor(R.color.appToolbarSubtitleUnclickableColor, toolbarSubtitle)
      toolbarSubtitle.setOnClickListener(NoActionClickListener(2))
    }
  }

  /**
   * Looks up the saved city in the regional settings group, defaulting to the first item's id. The
   * last matching item wins. Example: ids [3, 7] with saved 7 gives the second name, and saved 9
   * gives the first.
   */
  fun setTitleWithCity(title: String) {
    val list = mapItems
    val cityName: String
    if (!list.isEmpty()) {
      val settingsGroup = SettingsKeys.getRegionalSettingsGroupName(Session.region)
      val savedCityId = Prefs.getInt(settingsGroup, 0, "city", list[0].id)
      var name = list[0].name
      for (item in list) {
        if (item.id == savedCityId) {
          name = item.name
        }
      }
      cityName = name
    } else {
      cityName = ""
    }
    setToolbarTitle(title, cityName, true)
  }

  /**
   * Stored in homeAsUpEnabled because loadingEnd and onResume reapply it later.
   */
  fun setBackButtonVisible(visible: Boolean) {
    homeAsUpEnabled = visible
    if (supportActionBar != null) {
      supportActionBar!!.setDisplayHomeAsUpEnabled(visible)
    }
  }

  /**
   * The camera-requested flag is taken and cleared from the services web controller first, then
   * from home. If the camera was asked for but is not permitted, the request is resumed through
   * pendingPermissionRequest 4. The flag is already cleared then, so the re-entry goes straight to
   * the chooser. The whole method swallows errors.
   */
  fun openFileChooser() {
    try {
      val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
      try {
        val services = servicesFragment
        var cameraRequested = if (services != null) {
          try {
            val controller = services.webController
            if (controller != null && controller.cameraRequested) {
              controller.cameraRequested = false
              true
            } else {
              false
            }
          } catch (_: Exception) {
            false
          }
        } else {
          false
        }
        if (!cameraRequested) {
          val home = homeFragment
          cameraRequested = if (home != null) {
            try {
              val controller = home.webController
              if (controller != null && controller.cameraRequested) {
                controller.cameraRequested = false
                true
              } else {
                false
              }
            } catch (_: Exception) {
              false
            }
          } else {
            false
          }
        }
        if (cameraRequested && !hasPermissions(cameraPermissions)) {
          pendingPermissionRequest = 4
          ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
          return
        }
      } catch (_: Exception) {
      }

      val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
      var cameraIntent: Intent? = null
      if (hasPermissions(cameraPermissions)) {
        try {
          photoBytes = null
          Logger.log("TakePhoto", "createImageFile", false)
          createImageFile()
          Logger.log("TakePhoto", "createIntent", false)
          if (captureIntent.resolveActivity(packageManager) != null) {
            Logger.log("TakePhoto", "createauthorites", false)
            val authority = packageName + ".fileprovider"
            Logger.log("TakePhoto", "createUri", false)
            photoUri = FileProvider.getUriForFile(this, authority, tempPhotoFile!!)
            Logger.log("TakePhoto", "createputExtra", false)
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            cameraIntent = captureIntent
          }
        } catch (_: Exception) {
          cameraIntent = null
        }
      }
      // Any openable document type may be picked. When the camera is permitted and resolvable it
      // is offered as an extra option, and the result returns under filePickerRequestCode.
      val contentIntent = Intent(Intent.ACTION_GET_CONTENT)
      contentIntent.addCategory(Intent.CATEGORY_OPENABLE)
      contentIntent.type = "*/*"
      val intents = if (cameraIntent != null) arrayOf<Parcelable>(cameraIntent) else arrayOf<Parcelable>()
      val chooser = Intent(Intent.ACTION_CHOOSER)
      chooser.putExtra(Intent.EXTRA_INTENT, contentIntent)
      chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.servicesFilePickerTitle))
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
      startActivityForResult(chooser, filePickerRequestCode)
    } catch (_: Exception) {
    }
  }

  /**
   * Each call prunes finished work and starts StartCardsCheck. The first call also attaches
   * observers to the user, synchronization and activation unique work. Later calls launch
   * RefreshCards instead of observing again.
   */
  fun observeVirtualCardWork() {
    try {
      virtualCardViewModel.viewModelScope.launch(block = fragments.PruneFinishedWork(null))
      if (liveUpdatesStarted) {
        virtualCardViewModel.viewModelScope.launch(block = fragments.RefreshCards(virtualCardViewModel, null))
      } else {
        WorkManager.getInstance(App.getContext()).getWorkInfosForUniqueWorkLiveData(WorkTags.userTag()).observe(this, MainActivityObserver(this, 5))
        WorkManager.getInstance(App.getContext()).getWorkInfosForUniqueWorkLiveData(WorkTags.synchronizationTag()).observe(this, MainActivityObserver(this, 6))
        WorkManager.getInstance(App.getContext()).getWorkInfosForUniqueWorkLiveData(WorkTags.activationTag()).observe(this, MainActivityObserver(this, 7))
        liveUpdatesStarted = true
      }
    } catch (_: Exception) {
    }
    try {
      val model = virtualCardViewModel
      model.viewModelScope.launch(block = fragments.StartCardsCheck(model, null))
    } catch (_: Exception) {
    }
  }

  /**
   * Runs in lifecycleScope. The overlay started here is not ended in this method. The replace is
   * committed and the back arrow is hidden.
   */
  fun goToFaqFragment() {
    prepareTransition()
    lifecycleScope.launch {
      setToolbarType(toolbarWhiteType, null)
      blueBG.visibility = View.GONE
      try {
        hideOperationNotification()
      } catch (_: Exception) {
      }

      dismissBottomSheets()
      loadingStart()
      if (drawerSheet?.isVisible == true) {
        drawerSheet!!.dismiss()
      }
      try {
        faqFragment = FaqFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content, faqFragment!!, "faq_fragment")
        transaction.commit()
        setBackButtonVisible(false)
        setToolbarTitle(getString(R.string.appBarTitleFAQ))
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Slides in from the left and shows the back arrow. Unlike most screens, no loading overlay is
   * started.
   */
  fun goToFeedbackFragment(isSupport: Boolean) {
    prepareTransition()
    setToolbarType(toolbarWhiteType, null)
    blueBG.visibility = View.GONE
    try {
      hideOperationNotification()
    } catch (_: Exception) {
    }

    dismissBottomSheets()
    feedbackFragment = FeedbackFragment(isSupport)
    try {
      val transaction = supportFragmentManager.beginTransaction()
      transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
      transaction.replace(R.id.content, feedbackFragment!!, "feedback_fragment")
      transaction.commit()
      setBackButtonVisible(true)
      setToolbarTitle(getString(R.string.appBarTitleFeedback))
    } catch (_: Exception) {
    }
  }

  fun goToHomeFragment(createOperation: Boolean) {
    // When home is already visible and an operation is requested, home refreshes in place instead
    // of being rebuilt.
    if (createOperation && homeFragment?.isVisible == true) {
      homeFragment!!.refresh()
      return
    }
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    prepareTransition()
    if (drawerSheet?.isVisible == true) {
      drawerSheet!!.dismiss()
    }

    try {
      hideOperationNotification()
    } catch (_: Exception) {
    }

    // Same saved-city lookup as setTitleWithCity. The resulting name becomes both the home
    // fragment argument and the home title.
    val list = mapItems
    val cityName: String
    if (!list.isEmpty()) {
      val settingsGroup = SettingsKeys.getRegionalSettingsGroupName(Session.region)
      val savedCityId = Prefs.getInt(settingsGroup, 0, "city", list[0].id)
      var name = list[0].name
      for (item in list) {
        if (item.id == savedCityId) {
          name = item.name
        }
      }
      cityName = name
    } else {
      cityName = ""
    }
    homeFragment = HomeFragment(cityName, createOperation)
    val transaction = supportFragmentManager.beginTransaction()
    transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
    transaction.replace(R.id.content, homeFragment!!, "home_fragment")
    transaction.commit()
    setToolbarType(toolbarWhiteType, null)
    setToolbarTitle(cityName, null, true, true)
    setBackButtonVisible(false)

    // An offline first open that lands on home clears isFirstOpen, so later drawer and menu
    // choices use the normal branches.
    if (!App.isConnected && App.isFirstOpen) {
      App.isFirstOpen = false
    }
  }

  fun goToMapFragment() {
    // Cancels every coroutine still running in the activity's lifecycleScope, such as a queued
    // screen change, before launching this one.
    lifecycleScope.coroutineContext.cancelChildren()
    lifecycleScope.launch {
      setToolbarType(toolbarWhiteType, null)
      blueBG.visibility = View.GONE
      dismissBottomSheets()
      prepareTransition()
      try {
        hideOperationNotification()
      } catch (_: Exception) {
      }

      loadingStart()
      if (drawerSheet?.isVisible == true) {
        drawerSheet!!.dismiss()
      }

      try {
        mapFragment = MapFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content, mapFragment!!, "map_fragment")
        transaction.commit()
        setBackButtonVisible(false)
        setToolbarTitle(getString(R.string.appBarTitleServicePoints))
      } catch (_: Exception) {
        // The overlay is ended here only if creating or committing the fragment threw.
        Logger.log("LOADING STOP", "3", false)
        loadingEnd()
      }
    }
  }

  fun goToNewsListFragment() {
    lifecycleScope.launch {
      prepareTransition()
      setToolbarType(toolbarWhiteType, null)
      blueBG.visibility = View.GONE
      try {
        hideOperationNotification()
      } catch (_: Exception) {
      }

      if (drawerSheet?.isVisible == true) {
        drawerSheet!!.dismiss()
      }

      dismissBottomSheets()

      val newsList = newsListFragment
      // Returning from a detail opened over a hidden list removes the detail and shows the list
      // again without reloading. Otherwise a new list is created under the overlay.
      if (newsList != null && newsDetailFragment != null && newsList.isHidden) {
        if (newsDetailFragment!!.isVisible) {
          val transaction = supportFragmentManager.beginTransaction()
          transaction.setCustomAnimations(R.anim.fragment_transition_without_anim, R.anim.fragment_transition_slide_in_right)
          transaction.remove(newsDetailFragment!!)
          transaction.show(newsListFragment!!)
          transaction.commit()
          setBackButtonVisible(false)
          setToolbarTitle(getString(R.string.appBarTitleNews))
          return@launch
        }
      }
      loadingStart()
      newsListFragment = NewsListFragment()
      val transaction = supportFragmentManager.beginTransaction()
      transaction.replace(R.id.content, newsListFragment!!, "news_list_fragment")
      transaction.commit()
      setBackButtonVisible(false)
      setToolbarTitle(getString(R.string.appBarTitleNews))
    }
  }

  /**
   * Runs ShowOperationResult in lifecycleScope.
   */
  fun showOperationResult(operation: OperationItem, status: String?) {
    lifecycleScope.launch(block = ShowOperationResult(this, operation, status, null))
  }

  /**
   * Cancels pending lifecycleScope work first, as goToMapFragment does, then runs ShowOperations.
   */
  fun goToOperationsFragment() {
    lifecycleScope.coroutineContext.cancelChildren()
    lifecycleScope.launch(block = ShowOperations(this, null, null))
  }

  fun goToPinpadFragment(pinpadId: Int, animateScan: Boolean) {
    // Toolbars are hidden and the status bar takes the PIN pad colour, and the blue background is
    // shown behind the pad.
    setToolbarType(0, toolbarPinpadType)
    blueBG.visibility = View.VISIBLE
    dismissBottomSheets()
    prepareTransition()
    if (drawerSheet?.isVisible == true) {
      drawerSheet!!.dismiss()
    }

    try {
      hideOperationNotification()
    } catch (_: Exception) {
    }

    pinpadFragment = PinpadFragment(pinpadId, animateScan)
    val transaction = supportFragmentManager.beginTransaction()
    transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_without_anim)
    transaction.replace(R.id.content, pinpadFragment!!, "pinpad_fragment")
    transaction.commit()
    setToolbarTitle("")
  }

  /**
   * ProfileFragment gets showSettings and 1. The overlay ends immediately. On an offline first
   * open the menu tab is also selected and isFirstOpen is cleared.
   */
  fun goToProfileFragment(showSettings: Boolean) {
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    prepareTransition()
    if (drawerSheet?.isVisible == true) {
      drawerSheet!!.dismiss()
    }

    try {
      hideOperationNotification()
    } catch (_: Exception) {
    }

    profileFragment = ProfileFragment(showSettings, 1)
    val transaction = supportFragmentManager.beginTransaction()
    transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
    transaction.replace(R.id.content, profileFragment!!, "profile_fragment")
    transaction.commit()
    Logger.log("LOADING STOP", "4", false)
    loadingEnd()
    if (!App.isConnected && App.isFirstOpen) {
      navigation.selectedItemId = menuMenuId
      App.isFirstOpen = false
    }
  }

  fun goToSignupFragment(requestCard: Boolean) {
    setToolbarTitle("")
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    prepareTransition()
    if (drawerSheet?.isVisible == true) {
      drawerSheet!!.dismiss()
    }

    try {
      hideOperationNotification()
    } catch (_: Exception) {
    }

    // The bar and its shadow are hidden directly because signup replaces the whole navigation.
    navigation.visibility = View.GONE
    bottomNavShadow.visibility = View.GONE
    signupFragment = SignupFragment(requestCard)
    val transaction = supportFragmentManager.beginTransaction()
    transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
    transaction.replace(R.id.content, signupFragment!!, "signup_fragment")
    transaction.commit()
    setToolbarType(toolbarWhiteType, null)
    setBackButtonVisible(false)
  }

  /**
   * Clears the virtual card payment and update timestamps and closes any open payment sheet before
   * showing the splash. Animation: forward and animated slides in from the top. Reverse and
   * animated slides the old screen out to the bottom. Not animated uses no animation at all.
   */
  fun showSplash(reverse: Boolean = false, animated: Boolean = true) {
    virtualCardViewModel.lastPaymentTime = 0L
    virtualCardViewModel.lastUpdateTime = 0L
    try {
      transportCardFragment?.paymentSheet?.close()
    } catch (_: Exception) {
    }
    setToolbarType(0, toolbarSplashType)
    try {
      blueBG.visibility = View.VISIBLE
    } catch (_: Exception) {
    }
    dismissBottomSheets()
    prepareTransition()
    if (drawerSheet?.isVisible == true) {
      drawerSheet!!.dismiss()
    }
    try {
      hideOperationNotification()
    } catch (_: Exception) {
    }
    splashFragment = SplashFragment()
    val transaction = supportFragmentManager.beginTransaction()
    transaction.setCustomAnimations(
        if (!reverse && animated) R.anim.fragment_transition_slide_in_top else R.anim.fragment_transition_without_anim,
        if (reverse && animated) R.anim.fragment_transition_slide_in_bottom else R.anim.fragment_transition_without_anim
    )
    transaction.replace(R.id.content, splashFragment!!, "splash_fragment")
    transaction.commit()
    setToolbarTitle("")
  }

  /**
   * Support screen without a back arrow, under the white toolbar.
   */
  fun goToSupportFragment() {
    prepareTransition()
    setToolbarType(toolbarWhiteType, null)
    try {
      blueBG.visibility = View.GONE
    } catch (_: Exception) {
    }

    if (drawerSheet?.isVisible == true) {
      drawerSheet!!.dismiss()
    }

    try {
      hideOperationNotification()
    } catch (_: Exception) {
    }

    dismissBottomSheets()
    supportFragment = SupportFragment()
    val transaction = supportFragmentManager.beginTransaction()
    transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
    transaction.replace(R.id.content, supportFragment!!, "support_fragment")
    transaction.commit()
    setBackButtonVisible(false)
    setToolbarTitle(getString(R.string.appBarTitleSupport))
  }

  /**
   * Every argument is passed to TransportCardFragment unchanged. Toolbar and title are left to the
   * fragment, since none are set here.
   */
  fun openTransportCard(
      startIntent: Intent? = null,
      operation: PaymentOperation? = null,
      openCard: Boolean = false,
      openTopUp: Boolean = false,
      cardId: String? = null,
      showDetails: Boolean = false,
      extra: String? = null
  ) {
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    prepareTransition()
    if (drawerSheet?.isVisible == true) {
      drawerSheet!!.dismiss()
    }
    try {
      hideOperationNotification()
    } catch (_: Exception) {
    }
    transportCardFragment =
        TransportCardFragment(startIntent, operation, openCard, openTopUp, cardId, showDetails, extra)
    val transaction = supportFragmentManager.beginTransaction()
    transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
    transaction.replace(R.id.content, transportCardFragment!!, "transport_card_fragment")
    transaction.commit()
  }

  /**
   * Opens VirtualCardIssueFragment with a null argument, using the same clean-up as the other
   * screens.
   */
  fun openVirtualCardIssue() {
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    prepareTransition()
    if (drawerSheet?.isVisible == true) {
      drawerSheet!!.dismiss()
    }
    try {
      hideOperationNotification()
    } catch (_: Exception) {
    }
    virtualCardIssueFragment = VirtualCardIssueFragment(null)
    val transaction = supportFragmentManager.beginTransaction()
    transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
    transaction.replace(R.id.content, virtualCardIssueFragment!!, "virtual_card_issue_fragment")
    transaction.commit()
  }

  /**
   * Shows the overlay, selects the card tab, then opens the card fragment with openCard true.
   * Errors are swallowed.
   */
  fun openCardTab(cardId: String? = null, showDetails: Boolean = false, extra: String? = null) {
    try {
      loadingStart()
      navigation.selectedItemId = cardMenuId
      openTransportCard(null, null, true, false, cardId, showDetails, extra)
    } catch (_: Exception) {
    }
  }

  /**
   * Posted through runOnUiThread, so it can be called from any thread.
   */
  fun hideOperationNotification() {
    runOnUiThread(MainActivityTask(this, 0))
  }

  /**
   * Registered users get the card tab. Unregistered users see the registration snackbar only when
   * online; offline nothing else happens.
   */
  fun goToCard() {
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    if (Session.isRegistered()) {
      navigation.selectedItemId = cardMenuId
    } else if (App.isConnected) {
      showRegistrationSnackbar()
    }
  }

  fun selectHome() {
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    navigation.selectedItemId = homeMenuId
  }

  fun selectMap() {
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    navigation.selectedItemId = mapMenuId
  }

  /**
   * Fallback order: home tab, then card tab for registered users, then the profile.
   */
  fun goHome() {
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    if (hasMenuItem(homeMenuId)) {
      navigation.selectedItemId = homeMenuId
    } else {
      if (hasMenuItem(cardMenuId) && Session.isRegistered()) {
        goToCard()
        return
      }
      goToProfile()
    }
  }

  /**
   * Ignored while back is locked. skipDrawer is set when the drawer is not showing, so selecting
   * the menu tab does not reopen it. Modes: 10 profile, 12 operations, 14 news, 15 FAQ, 16 about,
   * 17 support; any other value only selects the tab.
   */
  fun openDrawerItem(displayMode: Int) {
    if (backLocked) {
      return
    }

    blueBG.visibility = View.GONE
    Logger.log("DRAWER", "1", false)
    if (!navigationLocked) {
      skipDrawer = drawerSheet?.isVisible != true
      navigation.selectedItemId = menuMenuId

      when (displayMode) {
        10 -> goToProfileFragment(false)
        12 -> goToOperationsFragment()
        14 -> goToNewsListFragment()
        15 -> goToFaqFragment()
        16 -> {
          setToolbarType(toolbarWhiteType, null)
          blueBG.visibility = View.GONE
          dismissBottomSheets()
          prepareTransition()
          if (drawerSheet?.isVisible == true) {
            drawerSheet!!.dismiss()
          }
          try {
            hideOperationNotification()
          } catch (_: Exception) {
          }
          aboutFragment = AboutFragment()
          val transaction = supportFragmentManager.beginTransaction()
          transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
          transaction.replace(R.id.content, aboutFragment!!, "about_fragment")
          transaction.commit()
          setBackButtonVisible(false)
          setToolbarTitle(getString(R.string.appBarTitleAbout))
        }
        17 -> goToSupportFragment()
      }
      return
    }

    // With navigation locked, only the menu tab is selected; its branch then clears the lock.
    navigation.selectedItemId = menuMenuId
  }

  /**
   * Uses the profile tab when it exists, otherwise the drawer's profile entry.
   */
  fun goToProfile() {
    if (backLocked) {
      return
    }

    blueBG.visibility = View.GONE
    dismissBottomSheets()
    if (hasMenuItem(profileMenuId)) {
      navigation.selectedItemId = profileMenuId
    } else {
      openDrawerItem(10)
    }
  }

  fun selectServices() {
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    navigation.selectedItemId = servicesMenuId
  }

  /**
   * Installs the coloured toolbar as the action bar, with the blue background, unless it is
   * already current.
   */
  fun setColoredToolbar() {
    if (toolbarMainType == toolbarColorType) {
      return
    }

    try {
      setSupportActionBar(toolbarColored)
      applyToolbarStyle(true, R.color.statusBarColorBackgroundColor)
      toolbar.visibility = View.GONE
      toolbarColored.visibility = View.VISIBLE
      blueBG.visibility = View.VISIBLE
      toolbarMainType = toolbarColorType
    } catch (_: Exception) {
    }
  }

  fun setToolbarType(toolbarType: Int, additionalParameter: Int?) {
    Logger.log("setToolbarType_A", toolbarType.toString(), false)
    try {
      // A fragment commit runs later, so a screen opened just before this call still counts as
      // hidden here, and the bar reflects the previous screen. Example: goToPinpadFragment calls
      // this before creating the pad.
      val showNavigation = signupFragment?.isVisible != true &&
          splashFragment?.isVisible != true &&
          pinpadFragment?.isVisible != true &&
          transportCardFragment?.isFullScreenMode() != true &&
          virtualCardIssueFragment?.childScreen?.isVisible != true
      setBottomNavigationVisible(showNavigation)
    } catch (_: Exception) {
    }

    try {
      // Type 0 hides both bars using additionalParameter for the status colour. Type 1 is white.
      // Types 2, 3 and 4 all use the coloured bar. Anything else hides with the default style.
      when {
        toolbarType == 0 -> hideToolbars(additionalParameter)
        toolbarType == toolbarWhiteType -> setWhiteToolbar()
        toolbarType == toolbarColorType || toolbarType == toolbarPinpadType || toolbarType == toolbarSplashType -> setColoredToolbar()
        else -> hideToolbars(null)
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Installs the white toolbar as the action bar and hides the blue background, unless it is
   * already current.
   */
  fun setWhiteToolbar() {
    if (toolbarMainType == toolbarWhiteType) {
      return
    }

    try {
      setSupportActionBar(toolbar)
      applyToolbarStyle(false, R.color.statusBarWhiteBackgroundColor)
      toolbar.visibility = View.VISIBLE
      toolbarColored.visibility = View.GONE
      blueBG.visibility = View.GONE
      toolbarMainType = toolbarWhiteType
    } catch (_: Exception) {
    }
  }

  fun hideToolbars(colorMode: Int?) {
    try {
      // Null keeps the style of the bar being hidden; otherwise the kind picks the splash, PIN
      // pad, coloured or white status colour.
      if (colorMode == null) {
        if (toolbarMainType == toolbarColorType) {
          applyToolbarStyle(true, R.color.statusBarColorBackgroundColor)
        } else {
          applyToolbarStyle(false, R.color.statusBarWhiteBackgroundColor)
        }
      } else if (colorMode == toolbarSplashType) {
        applyToolbarStyle(true, R.color.statusBarSplashColor)
      } else if (colorMode == toolbarPinpadType) {
        applyToolbarStyle(true, R.color.statusBarPinpadColor)
      } else if (colorMode == toolbarColorType) {
        applyToolbarStyle(true, R.color.statusBarColorBackgroundColor)
      } else {
        applyToolbarStyle(false, R.color.statusBarWhiteBackgroundColor)
      }
    } catch (_: Exception) {
    }

    // Resetting toolbarMainType to 0 lets a later setWhiteToolbar or setColoredToolbar install its
    // bar again.
    toolbar.visibility = View.GONE
    toolbarColored.visibility = View.GONE
    blueBG.visibility = View.GONE
    toolbarMainType = 0
  }

  /**
   * highlighted chooses the gradient window background and the coloured action bar, otherwise
   * white. The status bar colour comes from the caller.
   */
  private fun applyToolbarStyle(highlighted: Boolean, statusBarColorRes: Int) {
    val backgroundRes = if (highlighted) {
      R.color.gradientWindowBackgroundEndColor
    } else {
      R.color.solidWhiteBackgroundColor
    }
    window.setBackgroundDrawableResource(backgroundRes)
    supportActionBar?.setBackgroundDrawable(
        ColorDrawable(
            ContextCompat.getColor(
                this,
                if (highlighted) {
                  R.color.actionBarColorBackgroundColor
                } else {
                  R.color.actionBarWhiteBackgroundColor
                }
            )
        )
    )
    window.statusBarColor = ContextCompat.getColor(this, statusBarColorRes)

    // Status bar icons are drawn light for every style applied here.
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
  }

  /**
   * Only changes the home widgets while plain home is visible, with no detail or web view.
   */
  fun updateHomeToolbar(hideNewsIcon: Boolean) {
    val home = homeFragment
    if (home != null && home.isVisible && !home.isDetailShown() && !home.isWebViewShown()) {
      toolbarHomeNewsIconHolder.visibility =
          if (hideNewsIcon) View.GONE else View.VISIBLE
      toolbarHomeTitle.visibility = View.VISIBLE
      toolbarHomeProfileIcon.visibility = View.VISIBLE
    }
  }

  /**
   * Every entry must be granted, so an empty array returns true.
   */
  fun hasPermissions(permissions: Array<String>): Boolean {
    for (permission in permissions) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        return false
      }
    }
    return true
  }

  /**
   * The main screen is the root of the first tab that exists: home with no detail or web view, the
   * card root for registered users, or profile with its child screen visible.
   */
  fun isMainScreenShown(): Boolean {
    var result = false
    try {
      if (hasMenuItem(homeMenuId)) {
        if (navigation.selectedItemId != homeMenuId) {
          return result
        }
        val home = homeFragment
        if (!(home != null && !home.isDetailShown() && !home.isWebViewShown())) {
          return result
        }
      } else if (hasMenuItem(cardMenuId) && Session.isRegistered()) {
        if (!(navigation.selectedItemId == cardMenuId && transportCardFragment?.isOnRootScreen() == true)) {
          return result
        }
      } else {
        if (navigation.selectedItemId != profileMenuId) {
          return result
        }
        if (profileFragment?.childScreen?.isVisible != true) {
          return result
        }
      }
      result = true
    } catch (_: Exception) {
    }
    return result
  }

  /**
   * Hides both overlays and reapplies the stored back-arrow state inside lifecycleScope. Errors
   * are swallowed.
   */
  fun loadingEnd() {
    lifecycleScope.launch {
      try {
        Logger.log("LOADING_END", "!!!", false)
        isLoading = false
        loadView.visibility = View.GONE
        loadViewBlue.visibility = View.GONE
        if (supportActionBar != null) {
          supportActionBar!!.setDisplayHomeAsUpEnabled(homeAsUpEnabled)
        }
      } catch (_: Exception) {
      }
    }
  }

  override fun showProgress(visible: Boolean) = if (visible) loadingStart() else loadingEnd()

  /**
   * The overlay is shown by the ShowLoading coroutine, launched with false.
   */
  fun loadingStart() {
    try {
      Logger.log("LOADING_START", "!!!", false)
      lifecycleScope.launch(block = ShowLoading(this, false, null))
    } catch (_: Exception) {
    }
  }

  /**
   * Returns true only when a branch runs to the end. Early returns for an already visible screen,
   * an unregistered card tap or a newly opened drawer return false. Nothing happens while back is
   * locked.
   */
  fun onNavigationItemSelected(item: MenuItem): Boolean {
    var result = false
    if (!backLocked) {
      val itemId = item.itemId
      if (itemId == homeMenuId) {
        if (drawerSheet?.isVisible == true) {
          drawerSheet?.dismiss()
        }
        dismissBottomSheets()
        blueBG.visibility = View.GONE
        if (homeFragment?.isVisible == true) {
          return result
        }
        goToHomeFragment(false)
      } else if (itemId == servicesMenuId) {
        if (drawerSheet?.isVisible == true) {
          drawerSheet?.dismiss()
        }
        dismissBottomSheets()
        blueBG.visibility = View.GONE
        if (servicesFragment?.isVisible == true) {
          return result
        }
        // Reloads services, then passes selectedService from openService to the new fragment and
        // clears it, so the service is used once.
        servicesViewModel.loadServices()
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        prepareTransition()
        if (drawerSheet?.isVisible == true) {
          drawerSheet!!.dismiss()
        }
        try {
          hideOperationNotification()
        } catch (_: Exception) {
        }
        val service = selectedService
        servicesFragment = ServicesFragment(service)
        selectedService = null
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
        transaction.replace(R.id.content, servicesFragment!!, "services_fragment")
        transaction.commit()
        setToolbarType(toolbarWhiteType, null)
        setToolbarTitle(getString(R.string.appBarTitleServices))
        setBackButtonVisible(false)
        if (!App.isConnected && App.isFirstOpen) {
          App.isFirstOpen = false
        }
      } else if (itemId == menuMenuId) {
        // With navigation locked, the selection only clears the lock. Otherwise the drawer opens
        // unless it is already showing or skipDrawer is set. If it is not opened, the sheets are
        // dismissed and skipDrawer is cleared.
        if (navigationLocked) {
          navigationLocked = false
        } else {
          blueBG.visibility = View.GONE
          if (drawerSheet?.isVisible != true && !skipDrawer) {
            // Tells the drawer which entry belongs to the current screen.
            val drawerState = if (!App.isConnected && App.isFirstOpen) {
              if (!hasMenuItem(homeMenuId)) 10 else 18
            } else {
              // Offline on first open, the value is 10 without a home tab and 18 with one.
              // Otherwise the current screen decides, and -1 means no match.
              when {
                homeFragment?.isVisible == true -> 18
                transportCardFragment?.isVisible == true -> 11
                menuFragment?.isVisible == true -> 12
                virtualCardSetupFragment?.isVisible == true -> 12
                mapFragment?.isVisible == true -> 13
                newsListFragment?.isVisible == true -> 14
                newsDetailFragment?.isVisible == true -> 14
                faqFragment?.isVisible == true -> 15
                aboutFragment?.isVisible == true -> 16
                profileFragment?.isVisible == true -> 10
                supportFragment?.isVisible == true -> 17
                feedbackFragment?.isVisible == true -> 17
                else -> -1
              }
            }
            try {
              hideOperationNotification()
            } catch (_: Exception) {
            }
            dismissBottomSheets()
            val list = mapItems
            val cityName: String
            if (!list.isEmpty()) {
              val settingsGroup = SettingsKeys.getRegionalSettingsGroupName(Session.region)
              val savedCityId = Prefs.getInt(settingsGroup, 0, "city", list[0].id)
              var name = list[0].name
              for (cityItem in list) {
                if (cityItem.id == savedCityId) {
                  name = cityItem.name
                }
              }
              cityName = name
            } else {
              cityName = ""
            }
            // The sheet is given the root layout's current height in pixels.
            val viewportHeight = layoutRoot!!.height
            val sheet = DrawerBottomSheetDialogFragment(viewportHeight, drawerState, cityName)
            drawerSheet = sheet
            sheet.show(supportFragmentManager, "DrawerBottomSheetDialogFragment")
            return result
          }
          dismissBottomSheets()
          skipDrawer = false
        }
      } else if (itemId == profileMenuId) {
        // Same lock handling as the menu tab; otherwise the profile opens unless already visible.
        if (navigationLocked) {
          navigationLocked = false
        } else {
          if (drawerSheet?.isVisible == true) {
            drawerSheet?.dismiss()
          }
          dismissBottomSheets()
          blueBG.visibility = View.GONE
          if (profileFragment?.isVisible == true) {
            return result
          }
          goToProfileFragment(false)
        }
      } else if (itemId == cardMenuId) {
        if (drawerSheet?.isVisible == true) {
          drawerSheet?.dismiss()
        }
        dismissBottomSheets()
        blueBG.visibility = View.GONE
        // Unregistered users get the snackbar and the selection returns false.
        if (!Session.isRegistered()) {
          showRegistrationSnackbar()
          return result
        }
        if (transportCardFragment?.isVisible == true && transportCardFragment?.isOnRootScreen() == true) {
          return result
        }
        openTransportCard()
      } else {
        if (itemId != mapMenuId) {
          return result
        }
        if (drawerSheet?.isVisible == true) {
          drawerSheet?.dismiss()
        }
        dismissBottomSheets()
        blueBG.visibility = View.GONE
        // The map needs all four network and location permissions. If any is missing, the overlay
        // is shown and the map opens after the grant through pendingPermissionRequest 1.
        if (hasPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        ) {
          if (mapFragment?.isVisible == true) {
            return result
          }
          goToMapFragment()
        } else {
          loadingStart()
          pendingPermissionRequest = 1
          ActivityCompat.requestPermissions(
              this,
              arrayOf(
                  Manifest.permission.ACCESS_WIFI_STATE,
                  Manifest.permission.ACCESS_NETWORK_STATE,
                  Manifest.permission.ACCESS_FINE_LOCATION,
                  Manifest.permission.ACCESS_COARSE_LOCATION
              ),
              0
          )
        }
      }
      result = true
    }
    return result
  }

  /**
   * Errors while reading the menu count as absent.
   */
  fun hasMenuItem(menuItemId: Int): Boolean {
    var result = false
    try {
      if (navigation.menu.findItem(menuItemId) != null) {
        result = true
      }
    } catch (_: Exception) {
    }
    return result
  }

  /**
   * True only for the card root screen with the transport card feature enabled.
   */
  fun isTransportCardShown(): Boolean {
    if (transportCardFragment?.isVisible == true && Features.isTransportCardEnabled()) {
      if (transportCardFragment?.isOnRootScreen() == true) {
        return true
      }
    }
    return false
  }

  /**
   * Stores the service for the services tab branch, which consumes it when it builds the fragment.
   */
  fun openService(serviceItem: ServiceItem?) {
    selectedService = serviceItem
    selectServices()
  }

  /**
   * Ends the overlay, then picks the message. No validated internet always shows the connection
   * error whatever the exception. Codes 2 to 8, 1xx, 500, 503 and -2 have their own handling, and
   * anything else shows the generic error.
   */
  fun handleError(e: Exception) {
    Logger.log("LOADING STOP", "1", false)
    loadingEnd()

    val hasInternet = try {
      val connectivityManager =
          App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val internetProperties =
          connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
      internetProperties != null &&
          internetProperties.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
          internetProperties.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (_: Exception) {
      Logger.log("INTERNET CHECK", "EXCEPTION", false)
      false
    }

    if (!hasInternet) {
      showSnackbar(0, getString(R.string.snackbarErrorConnection))
    } else if (e is ApiException) {
      val code = e.code
      when {
        code == 2 -> handleAuthError()
        code == 3 -> {
          // Codes 3, 4 and 5 all clear the session and return to the splash; only their log tags
          // differ.
          Session.clear()
          Logger.log("Main", "ToSplash_E4", false)
          showSplash()
        }
        code == 4 -> {
          Session.clear()
          Logger.log("Main", "ToSplash_E5", false)
          showSplash()
        }
        code == 5 -> {
          Session.clear()
          Logger.log("Main", "ToSplash_E6", false)
          showSplash()
        }
        code == 7 -> showSnackbar(0, getString(R.string.snackbarError007))
        code == 8 -> {
          showSnackbar(0, getString(R.string.snackbarError008))
          OperationStore.operation = null
          OperationStore.result = null
        }
        // Codes 100 to 199 give a time that many minutes after 100 from now. Example: 130 formats
        // now plus 30 minutes as MM.dd.yyyy HH:mm into the 1XX message.
        code in 100..199 -> {
          val format = getString(R.string.snackbarError1XX)
          val minutes = code - 100
          val calendar = Calendar.getInstance()
          calendar.add(Calendar.MINUTE, minutes)
          val formattedTime = SimpleDateFormat("MM.dd.yyyy HH:mm").format(calendar.time)
          showSnackbar(0, String.format(format, formattedTime))
        }
        code == 500 -> showSnackbar(0, getString(R.string.snackbarError500))
        code == 503 -> showSnackbar(0, getString(R.string.snackbarError503))
        code == -2 -> showSnackbar(0, getString(R.string.snackbarErrorConnection))
        else -> showSnackbar(0, getString(R.string.snackbarErrorException))
      }
    } else {
      showSnackbar(0, getString(R.string.snackbarErrorException))
    }
  }

  /**
   * Does nothing but end the overlay while the card is full screen or the issue child screen is
   * visible. Otherwise the shortcut card is selected only if it appears in virtual-card-user-set,
   * split on |. Example: "a|b" with shortcut b selects b. The card tab then opens whether or not a
   * card was selected.
   */
  fun handleShortcut(intent: Intent) {
    if (transportCardFragment?.isFullScreenMode() == true) {
      loadingEnd()
      return
    }
    if (virtualCardIssueFragment?.childScreen?.isVisible == true) {
      loadingEnd()
      return
    }

    try {
      val shortcut = intent.getStringExtra("shortcut")
      val vCardGroup = SettingsKeys.getRegionalVCardGroupName(Session.region, Session.userId)
      val settings = App.getContext()
          .getSharedPreferences(vCardGroup, Context.MODE_PRIVATE)
          .getString("virtual-card-user-set", null)
      val userCards: Collection<String> =
          if (settings != null) settings.split("|") else emptyList()
      if (ArrayList(userCards).contains(shortcut)) {
        virtualCardViewModel.selectCard(shortcut!!)
      }
    } catch (_: Exception) {
    }

    openCardTab()
  }

  fun showCityPicker() {
    if (backLocked) {
      return
    }
    if (cityPickerSheet?.isVisible == true) {
      cityPickerSheet?.dismiss()
    }
    dismissBottomSheets()
    val list = mapItems
    val settingsGroup = SettingsKeys.getRegionalSettingsGroupName(Session.region)
    // The first city's id is the default when nothing is saved.
    val savedCityId = Prefs.getInt(settingsGroup, 0, "city", list[0].id)
    val selectedCity = Ref.ObjectRef<MapListItem>()
    selectedCity.element = list[0]

    for (cityItem in list) {
      if (cityItem.id == savedCityId) {
        selectedCity.element = cityItem
      }
    }
    // A saved id that matches no city is replaced in storage by the first city's id, so the picker
    // always opens on a listed city.
    if (selectedCity.element.id != savedCityId) {
      val cityGroup = SettingsKeys.getRegionalSettingsGroupName(Session.region)
      Prefs.putInt(cityGroup, 0, "city", selectedCity.element.id)
    }

    // The sheet gets its own copy of the list, the saved id and the root height.
    val newList = ArrayList(list)
    val newSettingsGroup = SettingsKeys.getRegionalSettingsGroupName(Session.region)
    val newCityId = Prefs.getInt(newSettingsGroup, 0, "city", selectedCity.element.id)
    val viewportHeight = layoutRoot!!.height
    cityPickerSheet = CityBottomSheetDialogFragment(newList, newCityId, viewportHeight)
    // CitySelectedHandler shares the selectedCity reference with this method.
    cityPickerSheet!!.onCitySelected = CitySelectedHandler(selectedCity, this)
    cityPickerSheet?.show(supportFragmentManager, "CityBottomSheetDialogFragment")
  }

  /**
   * The bar and its shadow always change visibility together.
   */
  fun setBottomNavigationVisible(visible: Boolean) {
    try {
      var visibility = View.GONE
      if (visible) {
        visibility = View.VISIBLE
      }
      navigation.visibility = visibility
      bottomNavShadow.visibility = visibility
    } catch (_: Exception) {
    }
  }

  /**
   * Single-method callback interface with no arguments.
   */
  interface ActionListener {
    fun onAction()
  }
}
