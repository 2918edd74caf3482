/*
 * Builds a widget's settings screen, where each preference edits one field of a Settings object
 * kept per widget id rather than in the preference library's own storage. onCreatePreferences
 * loads that object, registers the JSON import and export pickers, connects to the billing client
 * for the premium purchase, and then calls renderPrefs. renderPrefs fills in titles, summaries and
 * current values from string resources and the Settings object, and attaches a change listener
 * that writes each edit back through SettingsRepository. The settings field is shared by all of
 * these paths and is reloaded in onResume. onPause asks the widget to redraw.
 */
package se.selvinex.android.calendar.ui.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat
import com.jaredrummler.android.colorpicker.ColorShape
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import se.selvinex.android.calendar.R
import se.selvinex.android.calendar.Util
import se.selvinex.android.calendar.WidgetProvider
import se.selvinex.android.calendar.data.models.Settings
import se.selvinex.android.calendar.data.repository.SettingsRepository

open class BasePreferenceFragment : PreferenceFragmentCompat() {

    /**
     * The one working copy of this widget's settings: it is replaced on load, resume and import,
     * changed by every preference edit, and serialized as-is on export.
     */
    private lateinit var settings: Settings
    private lateinit var getImportFileUriContent: ActivityResultLauncher<Array<String>>
    private lateinit var getExportFileUriContent: ActivityResultLauncher<String>
    private lateinit var billingClient: BillingClient
    /**
     * Set only when the product query succeeds; the premium click handler checks isInitialized
     * before reading it.
     */
    private lateinit var productDetails: ProductDetails
    /**
     * Keys whose values are positions in the event line; edits to them go through getNextFree so
     * that two parts cannot claim the same position.
     */
    private val orderValues = listOf("DateOrder", "TimeOrder", "LocationOrder", "EventOrder")
    /**
     * EditTextPreference keys that keep free text; every other EditTextPreference gets a numeric
     * keyboard in renderPrefs.
     */
    private val notNumericInputs =
        listOf("DateFormat", "TimeFormat", "IconLabelFormat1", "IconLabelFormat2", "IconLabelFormat3")

    /**
     * The billing client calls this after a purchase flow ends; any other response code, such as a
     * cancelled purchase, is ignored.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingResponseCode.OK) {
            processPurchases(purchases)
        }
    }

    /**
     * Only logs on success, so a failed acknowledgement is retried on the next purchases query,
     * since processPurchases checks isAcknowledged each time.
     */
    private var ackPurchase = AcknowledgePurchaseResponseListener { billingResult ->
        if (billingResult.responseCode == BillingResponseCode.OK) {
            Log.d(this::class.java.simpleName, "Purchase acknowledged")
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Requires an arguments bundle; getInt gives 0 when the key is absent, and a missing
        // bundle throws here.
        val appWidgetId = arguments?.getInt("appWidgetId")!!

        val s = SettingsRepository(requireContext())
        settings = s.get(appWidgetId)

        getImportFileUriContent =
            registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                if (uri == null) {
                } else {
                    // The document is read as a whole Settings object. Only the parse, save and
                    // redraw below are inside the try, so a bad file shows the load-failed
                    // message.
                    requireContext().contentResolver.openInputStream(uri)?.use { inps ->
                        BufferedReader(InputStreamReader(inps)).use { reader ->
                            try {
                                val s = Gson().fromJson(reader, Settings::class.java)
                                settings = s
                                // The file may come from another widget, so its id is overwritten
                                // to make the import apply to this widget and not overwrite the
                                // other one's row.
                                settings.widgetId = appWidgetId
                                val settingsRepository = SettingsRepository(requireContext())
                                settingsRepository.insert(settings)
                                // Runs the full render again so that every preference shows the
                                // imported values.
                                renderPrefs(appWidgetId)
                            } catch (e: Exception) {
                                Snackbar.make(
                                    requireView(), getString(R.string.load_failed), Snackbar.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
            }

        getExportFileUriContent =
            registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
                if (uri == null) {
                } else {
                    // Serializes the in-memory copy, which already holds every saved edit, because
                    // the change listener updates it before each insert.
                    val json = Gson().toJson(settings)
                    try {
                        // Mode "w" opens the chosen document for writing; a null descriptor skips
                        // the write and shows no message.
                        requireContext().contentResolver.openFileDescriptor(uri, "w")?.use {
                            FileOutputStream(it.fileDescriptor).use { fos ->
                                fos.write(json.toByteArray())
                                Snackbar.make(
                                    requireView(), getString(R.string.setting_export_succeded), Snackbar.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        Snackbar.make(
                            requireView(), getString(R.string.setting_export_failed), Snackbar.LENGTH_SHORT
                        ).show()
                        e.printStackTrace()
                    }
                }
            }
        // Pending purchases are enabled for one-time products only, which matches the INAPP type
        // used in both queries below.
        billingClient = BillingClient.newBuilder(requireContext())
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
        // The connection is asynchronous, so renderPrefs runs before any billing result arrives;
        // the premium row is updated later by processPurchases once the queries return.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    val queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                listOf(
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("premium")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                                )
                            )
                            .build()

                    // Assumes the single "premium" product is the first entry of the returned
                    // list.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            productDetails = productDetailsList.first()
                        }
                    }
                    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                    // Restores the bought state on every open by running already-owned purchases
                    // through the same handler the purchase flow uses.
                    billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchases ->
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            processPurchases(purchases)
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {

            }
        })
        renderPrefs(appWidgetId)
    }

    private fun processPurchases(purchases: List<Purchase>?) {
        // Acts only when exactly one purchase is returned; with zero or several, the premium row
        // keeps its default summary and click action.
        if (purchases?.size == 1) {
            val prod = purchases.first()
            if (prod.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val pr = findPreference<Preference>("premium")
                pr?.summary = getString(R.string.setting_premium_summary_bought)
                // Removing the click listener stops a second purchase flow from being started for
                // an item that is already owned.
                pr?.onPreferenceClickListener = null
                requireActivity().onContentChanged()

                // Purchases that are not acknowledged are refunded by Play Billing, so each owned
                // purchase is acknowledged here if that has not been done yet.
                if (!prod.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(prod.purchaseToken)
                        .build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase)
                }
            }
        }

    }

    override fun onPause() {
        val context: Context = requireContext()
        // Sends an explicit broadcast to WidgetProvider with this widget's id, so only the widget
        // being edited is asked to redraw with the saved settings.
        val intent = Intent(requireContext(), WidgetProvider::class.java)
        intent.action = Util.ACTION_WIDGET_UPDATE
        val id = arguments?.getInt("appWidgetId")!!
        intent.putExtra("appWidgetId", id)
        context.sendBroadcast(intent)
        super.onPause()
    }

    /**
     * Takes the widget's stored settings again each time the screen is shown, so that the changes
     * a sub-screen saved are not written back over by this screen's older copy.
     */
    override fun onResume() {
        super.onResume()
        settings = SettingsRepository(requireContext()).get(arguments?.getInt("appWidgetId")!!)
    }

    private fun renderPrefs(appWidgetId: Int) {
        // The preferences returned here are set up one by one; a throw for one preference ends
        // only that one's set-up in the try block.
        val prefScreen = preferenceScreen
        val preferences = se.selvinex.android.calendar.ui.utils.Preference.getPreferenceList(
            prefScreen,
            arrayListOf()
        )
        preferences.forEach { p ->
            try {
                // Non-persistent, so the preference library does not write its own
                // SharedPreferences copy; the stored value lives only in the Settings object.
                p.isPersistent = false
                p.extras.putInt("appWidgetId", appWidgetId)
                // Titles and summaries given in the XML are kept; only missing ones are looked up
                // from resources named after the key.
                if (p.title == null) {
                    p.title = loadTitle(p.key)
                }
                if (p is TwoStatePreference) {
                    if (p.summaryOn == null) {
                        p.summaryOn = loadSummaryOn(p.key)
                    }
                    if (p.summaryOff == null) {
                        p.summaryOff = loadSummaryOff(p.key)
                    }
                } else {
                    if (p.summary == null) {
                        p.summary = loadSummary(p.key)
                    }
                }

                // Shows the stored value before any listener is attached, so this first fill
                // cannot trigger a save.
                updateValue(p)

                if (p is ColorPreferenceCompat) {
                    val key = p.key
                    // Replaces the library's dialog with one built here, and the dialog title is
                    // looked up with the same resource-name rule loadTitle uses.
                    p.setWidgetLayoutResource(R.layout.cpv_preference_square)
                    p.setOnShowDialogListener { _, currentColor ->
                        val dialog = ColorPickerDialog.newBuilder()
                            .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                            .setDialogTitle(
                                resources.getIdentifier(
                                    "setting_" + se.selvinex.android.calendar.ui.utils.Preference.toSnakeCase(key) + "_title",
                                    "string",
                                    requireContext().packageName
                            ))
                            .setColorShape(ColorShape.SQUARE)
                            .setPresets(ColorPickerDialog.MATERIAL_COLORS)
                            .setAllowPresets(true)
                            .setAllowCustom(true)
                            .setShowAlphaSlider(true)
                            .setShowColorShades(true)
                            .setColor(currentColor).create()
                        // The preference itself receives the picked colour, and its saveValue then
                        // reaches the change listener set below.
                        dialog.setColorPickerDialogListener(p as ColorPickerDialogListener)
                        val manager = p.activity.supportFragmentManager
                        // commitAllowingStateLoss lets the dialog be added even after the activity
                        // has saved its state, where a plain commit would throw.
                        manager.beginTransaction().add(dialog, p.fragmentTag).commitAllowingStateLoss()
                    }
                } else if (p is EditTextPreference && !notNumericInputs.contains(p.key)) {
                    // Called each time the edit dialog binds its field: it limits the keyboard to
                    // digits and selects the old text so typing replaces it.
                    p.setOnBindEditTextListener {
                        it.inputType = InputType.TYPE_CLASS_NUMBER
                        it.selectAll()
                    }
                }
                when (p.key) {
                    "export" -> {
                        p.setOnPreferenceClickListener {
                            // Suggests a file name with the widget id, for widget 7
                            // "smooth_calendar7.json".
                            getExportFileUriContent.launch("smooth_calendar${appWidgetId}.json")
                            true
                        }
                    }

                    "import" -> {
                        p.setOnPreferenceClickListener {
                            getImportFileUriContent.launch(arrayOf("application/json"))
                            true
                        }
                    }

                    "premium" -> {
                        p.setOnPreferenceClickListener {
                            // product details are only set once the billing query has succeeded
                            if (!::productDetails.isInitialized) {
                                return@setOnPreferenceClickListener true
                            }
                            val productDetailsParamsList =
                                listOf(
                                    ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(productDetails)
                                        .build()
                                )

                            // The result arrives in purchasesUpdatedListener, not in this click
                            // handler.
                            billingClient.launchBillingFlow(
                                requireActivity(),
                                BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(
                                        productDetailsParamsList
                                    )
                                    .build()
                            )
                            true
                        }

                    }

                    "version" -> {
                        p.setOnPreferenceClickListener {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=se.selvinex.android.calendar")
                                )
                            )
                            true
                        }
                    }

                    "licenses" -> {
                        p.setOnPreferenceClickListener {
                            val intent = Intent(context, OssLicensesMenuActivity::class.java)
                            startActivity(intent)
                            true
                        }
                    }
                }

            } catch (e: Exception) {
                // A preference with no matching string resource lands here, because getString
                // fails on the 0 that getIdentifier gives when a name is unknown.
                if (p.key != null)
                    Log.d(this::class.java.simpleName, "MISSING:${p.key}")
                else
                    Log.d(this::class.java.simpleName, "MISSING: key was null")
            }
            // These two steps sit outside the try, so even a preference whose set-up failed still
            // saves its edits.
            p.isIconSpaceReserved = false
            // The edit goes into the Settings object and the repository first, and updateValue
            // then shows the stored result. Returning false stops the library from applying
            // newValue itself, so the row always shows what was saved, including a position that
            // getNextFree replaced with 0.
            p.setOnPreferenceChangeListener { _: Preference, newValue: Any? ->
                if (orderValues.contains(p.key)){
                    settings = se.selvinex.android.calendar.ui.utils.Preference.setValue(settings, p.key, getNextFree(settings, p.key, newValue as String))
                }else {
                    settings = se.selvinex.android.calendar.ui.utils.Preference.setValue(settings, p.key, newValue!!)
                }
                val s = SettingsRepository(requireContext())
                s.insert(settings)
                updateValue(p)
                false
            }
        }
    }

    /**
     * Returns the position to store for an order key: the chosen number if no order key holds it
     * yet or the key already holds it, and 0 otherwise.
     */
    private fun getNextFree(settings: Settings, key: String, s: String): Int {
        val order = resources.getStringArray(R.array.order_label)
        // The chosen label is converted to a number; a label not in the array gives 0.
        val sel = order.toList().firstOrNull { it == s }?.toInt() ?: 0
        val positions: HashMap<String, Int> = HashMap()
        orderValues.forEach {
            // Collects the current positions of all four order keys, including the key being
            // changed.
            positions[it] = se.selvinex.android.calendar.ui.utils.Preference.getValue(settings, it) as Int
        }
        // Example: DateOrder 1, TimeOrder 2, LocationOrder 0, EventOrder 3. Setting LocationOrder
        // to "2" finds 2 held by TimeOrder and stores 0, while setting DateOrder to "1" keeps 1.
        return if(!positions.containsValue(sel)){
            sel
        }else if (positions[key] == sel){
            sel
        }else{
            0
        }
    }

    /**
     * Copies the stored value of p.key from settings into the widget that matches p's type; types
     * not matched here show nothing from settings.
     */
    private fun updateValue(p: Preference) {
        if (p is TwoStatePreference) {
            p.isChecked = se.selvinex.android.calendar.ui.utils.Preference.getValue(settings, p.key) as Boolean
        } else if (p is EditTextPreference) {
            p.dialogTitle = p.title
            val value = se.selvinex.android.calendar.ui.utils.Preference.getValue(settings, p.key)
            // Numeric settings are stored as Int but the edit field needs text, for example 30 is
            // shown as "30".
            if (value is Int)
                p.text = value.toString()
            else
                p.text = value as String
        } else if (p is ColorPreferenceCompat) {
            // saveValue is the library's one setter and it calls the change listener, which calls
            // this again: the listener is held back meanwhile.
            val listener = p.onPreferenceChangeListener
            p.onPreferenceChangeListener = null
            p.saveValue(se.selvinex.android.calendar.ui.utils.Preference.getValue(settings,p.key) as Int)
            p.onPreferenceChangeListener = listener
        } else if (p is ListPreference) {
            // The stored Int is used as the index into the list's entries, not as an entry value.
            p.setValueIndex(se.selvinex.android.calendar.ui.utils.Preference.getValue(settings,p.key) as Int)
        }
    }

    /**
     * Looks up "setting_" plus the key after toSnakeCase plus "_title" as a string resource.
     */
    private fun loadTitle(key: String): String {
        val result = try {
            resources.getIdentifier(
                "setting_" + se.selvinex.android.calendar.ui.utils.Preference.toSnakeCase(key) + "_title",
                "string",
                requireContext().packageName
            )
        } catch (e: Exception) {
            Log.d(
                this::class.java.simpleName,
                "missing translation for setting_" + se.selvinex.android.calendar.ui.utils.Preference.toSnakeCase(key) + "_title"
            )
        }

        // When no resource has that name the id is 0 and getString throws, which renderPrefs
        // catches and logs as MISSING.
        return getString(result)
    }

    private fun loadSummary(key: String): String {
        // Two keys get computed summaries, and all others come from a "_summary" string resource
        // named after the key.
        val result = when (se.selvinex.android.calendar.ui.utils.Preference.toSnakeCase(key)) {
            "version" -> {
                "2.1.1 (build 1894)"
            }

            "next_update" -> {
                // Reads the "NextUpdate" time in epoch milliseconds, where Long.MAX_VALUE means it
                // has never been stored.
                val nextUpdate = requireContext().getSharedPreferences(
                    "se.selvinex.android.calendar.PREFERENCE_FILE_KEY", AppCompatActivity.MODE_PRIVATE
                )?.getLong(
                    "NextUpdate", Long.MAX_VALUE
                )!!
                if (nextUpdate == Long.MAX_VALUE) {
                    resources.getString(R.string.not_set)
                } else {
                    // Shown in the device's time zone in ISO form, with the offset and the zone id
                    // in brackets.
                    Instant.ofEpochMilli(nextUpdate).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ISO_DATE_TIME)
                }
            }

            else -> {
                getString(
                    try {
                        // Like loadTitle, an unknown name gives 0, getString then throws, and
                        // renderPrefs catches and logs it.
                        resources.getIdentifier(
                            "setting_" + se.selvinex.android.calendar.ui.utils.Preference.toSnakeCase(key) + "_summary",
                            "string",
                            requireContext().packageName
                        )
                    } catch (e: Exception) {
                        Log.d(
                            this::class.java.simpleName,
                            "missing translation for setting_" + se.selvinex.android.calendar.ui.utils.Preference.toSnakeCase(key) + "_summary"
                        )
                    }
                )
            }

        }

        return result
    }

    /**
     * Gives the text shown while a two-state preference is on, from the resource whose name ends
     * in "_on".
     */
    private fun loadSummaryOn(key: String): String {
        val result = try {
            resources.getIdentifier(
                "setting_" + se.selvinex.android.calendar.ui.utils.Preference.toSnakeCase(key) + "_on",
                "string",
                requireContext().packageName
            )
        } catch (e: Exception) {
            Log.d(
                this::class.java.simpleName,
                "missing translation for setting_" + se.selvinex.android.calendar.ui.utils.Preference.toSnakeCase(key) + "_on"
            )
        }
        return getString(result)
    }

    /**
     * Gives the text shown while a two-state preference is off, from the resource whose name ends
     * in "_off".
     */
    private fun loadSummaryOff(key: String): String {
        val result = try {
            resources.getIdentifier(
                "setting_" + se.selvinex.android.calendar.ui.utils.Preference.toSnakeCase(key) + "_off",
                "string",
                requireContext().packageName
            )
        } catch (e: Exception) {
            Log.d(
                this::class.java.simpleName,
                "missing translation for setting_" + se.selvinex.android.calendar.ui.utils.Preference.toSnakeCase(key) + "_off"
            )
        }
        return getString(result)
    }
}
