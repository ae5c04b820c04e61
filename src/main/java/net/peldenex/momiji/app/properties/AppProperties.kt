/*
 * Keeps the user's preferences in a Java Properties file named momiji.properties inside a per-user
 * data folder. The file is loaded into memory on first access and written out in full after each
 * change. Typed getters and setters sit on a few generic helpers: getString, getBoolean, getInt
 * and getDouble fall back to a default when a key is absent or its text won't parse, while the
 * setters update memory and then persistProperties writes the file, with write errors caught. Some
 * settings are checked or clamped before storing or on reading, such as the index location, the
 * result count, and objectionable-content levels capped by jurisdiction features that match the
 * default locale.
 */
package net.peldenex.momiji.app.properties

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Properties
import kotlin.math.max
import kotlin.math.min

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.models.SupportedUnitSystem
import net.peldenex.momiji.app.processing.jurisdiction.JurisdictionFeatureManager
import net.peldenex.momiji.app.ui.themes.ThemeFactory
import net.peldenex.momijicore.models.jurisdictions.JurisdictionFeature
import net.peldenex.momijicore.models.language.SupportedLanguages
import net.peldenex.momijicore.models.sort.SortAspect
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSetUserPreferredLanguageMessage
import net.peldenex.momijicore.services.sites.OpenStreetMapOpener
import net.peldenex.momijicore.utils.EnvironmentUtils

/**
 * Callers normally obtain the shared instance through lazyLoadProperties. Each instance holds its
 * own loaded copy of the properties file.
 */
class AppProperties {

    companion object {
        private const val PreferredLanguageCode: String = "preferred-language-code"
        private const val PreferredTheme: String = "preferred-theme"
        private const val PreferredUnits: String = "preferred-units"
        private const val SortAspects: String = "sort-aspects"
        private const val SettingNameRemoveTrackingQueryParametersFromUrls: String =
            "remove-tracking-query-parameters-from-urls"
        private const val PreferToAddPrivateBookmarks: String = "prefer-adding-private-bookmarks"
        private const val PreferToConfirmBeforeDeletingBookmarks: String =
            "prefer-to-confirm-before-deleting-bookmarks"
        /**
         * Evaluated once, when the companion object is initialised. The result is then reused by
         * every call to warrantsLockedObjectionableContentSetting.
         */
        private val features = JurisdictionFeatureManager().lazyInitJurisdictionFeatures()

        private var singleton: AppProperties? = null

        /**
         * Builds a pattern such as "%.3f" from the digit count, so format(1.23456, 3) gives
         * "1.235" and format(2.46, 1) gives "2.5".
         */
        fun format(d: Double, digits: Int): String {
            val zeroes = "%.${digits}f"
            // locale-independent so the stored value can be parsed back
            return zeroes.format(Locale.ROOT, d)
        }

        /**
         * Synchronized on the companion, so concurrent first calls still create only one instance
         * through this function.
         */
        @Synchronized
        fun lazyLoadProperties(): AppProperties {
            if (singleton == null) {
                singleton = AppProperties()
            }
            return singleton!!
        }

    }

    /**
     * Stays null until the first getter or setter runs. folderPath is filled in at the same moment
     * and is needed later by every write.
     */
    private var innerProperties: Properties? = null
    private var folderPath: String? = null

    /**
     * Creates an empty file when none exists, so a first run loads no keys and every getter
     * returns its default. It must run before any write, because it is the only place folderPath
     * is set.
     */
    @Synchronized
    private fun lazyInitInnerProperties(): Properties {
        if (innerProperties == null) {
            innerProperties = Properties()
            folderPath = lazyInitPerUserMomijiDataFolder()
            val file = File(folderPath, "momiji.properties")
            if (file.exists() == false) file.createNewFile()
            val fis = FileInputStream(file)
            fis.use { innerProperties!!.load(it) }
        }
        return innerProperties!!
    }

    /**
     * mkdirs creates any missing parent folders, and its result is ignored when the folder already
     * exists. This lets createNewFile succeed afterwards.
     */
    private fun lazyInitPerUserMomijiDataFolder(): String {
        val result = EnvironmentUtils.getPerUserMomijiDataFolderPath()
        File(result).mkdirs()
        return result
    }

    /**
     * Without stored values the window sits at (10, 10) and fills the screen minus 20 pixels; a
     * 1920x1080 screen gives 1900x1060. Any exception, such as a non-numeric stored coordinate or
     * a toolkit that cannot report the screen, yields 800x600 at (10, 10).
     */
    val windowPositionAndSize: Rectangle
        get() {
            val props = lazyInitInnerProperties()
            try {
                val dim = Toolkit.getDefaultToolkit().screenSize
                // If no size is reported, the fallbacks 820 and 620 reduce to 800 and 600 after
                // the subtraction.
                val defaultWidth = (dim?.width ?: 820) - 20
                val defaultHeight = (dim?.height ?: 620) - 20
                val windowX = props.getProperty("window.x", "10").toInt()
                val windowY = props.getProperty("window.y", "10").toInt()
                val windowWidth = props.getProperty("window.width", defaultWidth.toString()).toInt()
                val windowHeight = props.getProperty("window.height", defaultHeight.toString()).toInt()
                return Rectangle(windowX, windowY, windowWidth, windowHeight)
            } catch (e: Exception) {
                return Rectangle(10, 10, 800, 600)
            }
        }


    /**
     * Writes the file itself instead of going through persistProperties and has no catch. An I/O
     * failure here therefore reaches the caller, unlike the typed setters.
     */
    fun setWindowPosition(position: Point) {
        val props = lazyInitInnerProperties()
        props.put("window.x", position.x.toString())
        props.put("window.y", position.y.toString())
        val file = File(folderPath, "momiji.properties")
        if (file.exists() == false) file.createNewFile()
        val fos = FileOutputStream(file)
        fos.use { props.store(it, "") }
    }

    fun setWindowSize(size: Dimension) {
        val props = lazyInitInnerProperties()
        props.put("window.width", size.width.toString())
        props.put("window.height", size.height.toString())
        val file = File(folderPath, "momiji.properties")
        if (file.exists() == false) file.createNewFile()
        val fos = FileOutputStream(file)
        fos.use { props.store(it, "") }
    }

    /**
     * The value is seconds since the epoch, since the current time is milliseconds divided by
     * 1000. With no key, the Double.MAX_VALUE default exceeds the current time, so the getter
     * returns null.
     */
    var userDidAttestToBeingOfMajorityAgeAndDidAgreeToLicenseTimestamp: Double?
        get() {
            val result =
                getDouble("user-did-attest-to-being-of-majority-age-and-did-agree-to-license-timestamp", Double.MAX_VALUE)
            val now = System.currentTimeMillis() / 1000.0
            // A stored time later than the current time is also treated as absent; for example,
            // 2000000000.0 read when the clock is near 1.7e9 gives null.
            if (result > now) return null
            return result
        }
        set(timestamp) {
            if (timestamp == null) remove("user-did-attest-to-being-of-majority-age-and-did-agree-to-license-timestamp")
            else {
                // Stored with the default three decimal places.
                setDouble(
                    "user-did-attest-to-being-of-majority-age-and-did-agree-to-license-timestamp",
                    timestamp
                )
            }
        }

    fun getRemoveTrackingQueryParametersFromUrls(default: Boolean = true): Boolean {
        return getBoolean(SettingNameRemoveTrackingQueryParametersFromUrls, default)
    }

    fun setRemoveTrackingQueryParametersFromUrls(value: Boolean) {
        setBoolean(SettingNameRemoveTrackingQueryParametersFromUrls, value)
    }

    fun getPreferToAddPrivateBookmarks(default: Boolean = true): Boolean {
        return getBoolean(PreferToAddPrivateBookmarks, default)
    }

    fun setPreferToAddPrivateBookmarks(value: Boolean) {
        setBoolean(PreferToAddPrivateBookmarks, value)
    }

    fun getPreferToConfirmBeforeDeletingBookmarks(default: Boolean = true): Boolean {
        return getBoolean(PreferToConfirmBeforeDeletingBookmarks, default)
    }

    fun setPreferToConfirmBeforeDeletingBookmarks(value: Boolean) {
        setBoolean(PreferToConfirmBeforeDeletingBookmarks, value)
    }

    /**
     * Only "local" and "shared" are accepted. Any other stored text is overwritten with empty, so
     * later reads return null without writing again.
     */
    fun getIndexLocation(): String? {
        val result = getString("index-location", "")
        if (result.isEmpty()) return null
        if (setOf("local", "shared").contains(result)) return result
        setString("index-location", "")
        return null
    }

    /**
     * An unknown value is stored as empty rather than rejected, which the getter reads as null.
     */
    fun setIndexLocation(indexLocation: String) {
        if (setOf("local", "shared").contains(indexLocation)) setString("index-location", indexLocation)
        else setString("index-location", "")
    }

    /**
     * The value is stored before the message goes out, so a listener that reads the preference
     * back sees the new code.
     */
    fun setPreferredLanguageCode(languageCode: String) {
        setString(PreferredLanguageCode, languageCode)
        PubSubAppDidSetUserPreferredLanguageMessage(languageCode).sendViaMainHub()
    }

    fun getPreferredLanguageCode(): String {
        return getString(PreferredLanguageCode, SupportedLanguages.SystemDefault.languageCode)
    }

    // Property forms of getters that the windows read as properties; the JVM names keep them apart
    // from the get functions.
    val preferredLanguageCode: String @JvmName("preferredLanguageCodeProperty") get() = getPreferredLanguageCode()
    val preferredUnits: String @JvmName("preferredUnitsProperty") get() = getPreferredUnits()
    val preferredMapOpenerId: String @JvmName("preferredMapOpenerIdProperty") get() = getPreferredMapOpenerId()
    val useMyLocation: Boolean @JvmName("useMyLocationProperty") get() = getUseMyLocation()
    val useHamburgerMenu: Boolean @JvmName("useHamburgerMenuProperty") get() = getUseHamburgerMenu()
    val maxResultCount: Int @JvmName("maxResultCountProperty") get() = getMaxResultCount()
    val nearMeMetersRange: Double @JvmName("nearMeMetersRangeProperty") get() = getNearMeMetersRange()

    fun setPreferredUnits(setting: String) {
        setString(PreferredUnits, setting)
    }

    /**
     * The default is imperial only when the default locale is exactly en_US; for example, en_GB
     * defaults to metric. A stored value always takes precedence.
     */
    fun getPreferredUnits(): String {
        var defaultUnits = SupportedUnitSystem.Metric.setting
        val locale = Locale.getDefault()
        if (locale.language == "en" && locale.country == "US") {
            defaultUnits = SupportedUnitSystem.Imperial.setting
        }
        return getString(PreferredUnits, defaultUnits)
    }

    fun getPreferredThemeCode(): String {
        val defaultThemeName = ThemeFactory.getDefaultThemeCode()
        return getString(PreferredTheme, defaultThemeName)
    }

    fun setPreferredThemeCode(setting: String) {
        setString(PreferredTheme, setting)
    }

    fun getAutoCheckForUpdates(): Boolean {
        return getBoolean("auto-check-for-updates", true)
    }

    fun setAutoCheckForUpdates(enabled: Boolean) {
        setBoolean("auto-check-for-updates", enabled)
    }

    fun getAutoApplyIndexUpdates(): Boolean {
        return getBoolean("auto-apply-updates", true)
    }

    fun setAutoApplyUpdates(enabled: Boolean) {
        setBoolean("auto-apply-updates", enabled)
    }

    fun getNotifyRegardingPendingIndexUpdates(): Boolean {
        return getBoolean("notify-regarding-pending-index-updates", false)
    }

    fun setNotifyRegardingPendingIndexUpdates(enabled: Boolean) {
        setBoolean("notify-regarding-pending-index-updates", enabled)
    }

    fun getUpdateCheckFrequency(): Double {
        val oneWeek = 7.0
        return getDouble("update-check-frequency", oneWeek)
    }

    /**
     * Stored with one decimal place, so 2.46 is saved as "2.5".
     */
    fun setUpdateCheckFrequency(frequency: Double) {
        setDouble("update-check-frequency", frequency, 1)
    }

    fun getPreviousUpdateCheckTimestamp(): Double {
        return getDouble("previous-update-check", 0.0)
    }

    /**
     * Stored with three decimal places, keeping millisecond resolution when the timestamp is in
     * seconds.
     */
    fun setPreviousUpdateCheckTimestamp(timestamp: Double) {
        setDouble("previous-update-check", timestamp, 3)
    }

    fun getShareIndexEvenWhenNotDownloading(): Boolean {
        return getBoolean("share-index-even-when-not-downloading", false)
    }

    fun setShareIndexEvenWhenNotDownloading(enabled: Boolean) {
        setBoolean("share-index-even-when-not-downloading", enabled)
    }

    fun getShareIndexCapToLimit(): Int {
        return getInt("share-index-cap-to-limit", 500)
    }

    fun setShareIndexCapToLimit(value: Int) {
        setInt("share-index-cap-to-limit", value)
    }

    /**
     * Stored as a comma-separated list of selection codes in the user's order. The getter returns
     * a LinkedHashSet so that order is preserved.
     */
    var sortAspects: Set<SortAspect>
    get() {
        val sortAspectsInDefaultOrder = SortAspect.inDefaultOrder
        val defaultValue = StringBuilder()
        for (aspect in sortAspectsInDefaultOrder) {
            defaultValue.append(aspect.selectionCode)
            defaultValue.append(",")
        }
        // Drops the trailing comma left by the loop.
        defaultValue.deleteCharAt(defaultValue.length - 1)
        val property = getString(SortAspects, defaultValue.toString())
        val aspects = property.split(',')
        // A stored list whose length differs from the number of aspects, for example two codes
        // when three aspects exist, gives the default order. A list with a repeated code has the
        // right length, but the set then holds fewer entries.
        if (aspects.size != sortAspectsInDefaultOrder.size) return sortAspectsInDefaultOrder
        val result = LinkedHashSet<SortAspect>()
        for (selectionCode in aspects) {
            val aspect = SortAspect.getBySelectionCode(selectionCode)
            // A single unknown code rejects the whole stored list rather than skipping that entry.
            if (aspect.isUnassigned) return sortAspectsInDefaultOrder
            result.add(aspect)
        }
        return result
    }
    set(aspects) {
        val value = StringBuilder()
        for (aspect in aspects) {
            value.append(aspect.selectionCode)
            value.append(",")
        }
        // The set must be non-empty: with no aspects the builder is empty, and deleteCharAt
        // throws.
        value.deleteCharAt(value.length - 1)
        setString(SortAspects, value.toString())
    }

    fun getPreferredMapOpenerId(): String {
        // The default is the uuid of a newly constructed OpenStreetMapOpener.
        val defaultUuid = OpenStreetMapOpener().uuid.toString()
        return getString("preferred-map-opener", defaultUuid)
    }

    fun setPreferredMapOpenerId(mapOpenerId: String) {
        setString("preferred-map-opener", mapOpenerId)
    }

    fun getUseMyLocation(): Boolean {
        return getBoolean("use-my-location", false)
    }

    fun setUseMyLocation(enabled: Boolean) {
        setBoolean("use-my-location", enabled)
    }

    fun getUseHamburgerMenu(): Boolean {
        // Defaults to the hamburger menu everywhere except macOS.
        return getBoolean("use-hamburger-menu", !EnvironmentUtils.isRunningInMacOs())
    }

    fun setUseHamburgerMenu(enabled: Boolean) {
        setBoolean("use-hamburger-menu", enabled)
    }

    /**
     * Clamped on reading as well as on writing, so a value edited into the file outside the
     * Constants bounds still comes back within them.
     */
    fun getMaxResultCount(): Int {
        val result = getInt("maximum-result-count", 500)
        return max(min(result, Constants.maxResultCountUpperRange), Constants.maxResultCountLowerRange)
    }

    fun setMaxResultCount(value: Int) {
        val result = max(min(value, Constants.maxResultCountUpperRange), Constants.maxResultCountLowerRange)
        setInt("maximum-result-count",result)
    }

    fun getNearMeMetersRange(): Double {
        return getDouble("near-me-meters-range", Constants.oneHundredKilometersInMeters)
    }
    fun setNearMeMetersRange(metersDistance: Double) {
         setDouble("near-me-meters-range", metersDistance)
    }

    fun setIncludeEnglishResults(include: Boolean) {
        setBoolean("search-results-include-english", include)
    }
    fun getIncludeEnglishResults(): Boolean {
        return getBoolean("search-results-include-english", true)
    }

    fun setIncludeJapaneseResults(include: Boolean) {
        setBoolean("search-results-include-japanese", include)
    }
    fun getIncludeJapaneseResults(): Boolean {
        return getBoolean("search-results-include-japanese", true)
    }

    /**
     * True only when some feature matches the exact default Locale (language, country and
     * variant), carries the objectionable-content feature id, and has type Off.
     */
    private fun warrantsLockedObjectionableContentSetting(): Boolean {
        val locale = Locale.getDefault()
        for (feature in features) {
            if (feature.locale != locale) continue
            if (feature.featureId !=
                net.peldenex.momijicore.extra.Constants.objectionableContentAdjustmentFeatureId
            ) continue
            if (feature.type != JurisdictionFeature.Type.Off) continue
            return true
        }
        return false
    }

    /**
     * Clamps the level to the range 0 to the limit. When locked, 0.5 is stored as 0.2 and -1.0 as
     * 0.0; when unlocked the cap is 1.0. Each type value gets its own key.
     */
    fun setObjectionableContentLevel(type: String, level: Double) {
        var upperLimit = 1.0
        if (warrantsLockedObjectionableContentSetting()) upperLimit = 0.2
        val formattedLevel = min(max(0.0, level), upperLimit)
        setDouble("objectionable-content-${type}-level", formattedLevel)
    }

    /**
     * Clamps again on reading, so a stored level above 0.2 reads as 0.2 while the lock applies. A
     * missing key reads as 0.0.
     */
    fun getObjectionableContentLevel(type: String): Double {
        var upperLimit = 1.0
        if (warrantsLockedObjectionableContentSetting()) upperLimit = 0.2
        val level = getDouble("objectionable-content-${type}-level", 0.0)
        val formattedLevel = min(max(0.0, level), upperLimit)
        return formattedLevel
    }

    /**
     * When the lock applies, true is stored whatever the argument is.
     */
    fun setTreatUnratedSearchResultsAsObjectionable(treat: Boolean) {
        if (warrantsLockedObjectionableContentSetting()) {
            setBoolean("treat-unrated-search-results-as-objectionable", true)
        } else setBoolean("treat-unrated-search-results-as-objectionable", treat)
    }

    /**
     * Returns the stored value without checking the lock; it is false when the key is absent.
     */
    fun getTreatUnratedSearchResultsAsObjectionable(): Boolean {
        return getBoolean("treat-unrated-search-results-as-objectionable", false)

    }

    /**
     * Empty when the key is absent. No setter for this key exists in this class.
     */
    val callingCardClientUuid: String get() {
        return getString("calling-card-client-uuid", "")
    }

    var skipAppUpdateVersion: String?
    get() {
        val result = getString("skip-app-update-version", "")
        if (result.isEmpty()) return null
        return result
    }
    // A null version is stored as empty, which reads back as null.
    set(version) {
        setString("skip-app-update-version", version ?: "")
    }

    /**
     * Removing the key and setting a null version both lead the getter to return null.
     */
    fun removeSkipAppUpdateVersion() {
        remove("skip-app-update-version")
    }


    /**
     * Kotlin's toBoolean yields true only for "true" in any case and false for all other text. A
     * malformed stored value therefore reads as false rather than the default.
     */
    fun getBoolean(key: String, default: Boolean = true): Boolean {
        val props = lazyInitInnerProperties()
        return try {
            props.getProperty(key, default.toString()).toBoolean()
        } catch (e: Exception) {
            default
        }
    }

    fun getString(key: String, default: String): String {
        val props = lazyInitInnerProperties()
        return try {
            props.getProperty(key, default)
        } catch (e: Exception) {
            default
        }
    }

    /**
     * Text that is not a whole number, such as "12a", throws NumberFormatException and yields the
     * default.
     */
    fun getInt(key: String, default: Int): Int {
        val props = lazyInitInnerProperties()
        return try {
            props.getProperty(key, default.toString()).toInt()
        } catch (e: Exception) {
            default
        }
    }

    /**
     * The in-memory value changes before the write. If the write fails, the change lasts for this
     * run, but the file keeps the old value.
     */
    fun setInt(key: String, value: Int) {
        val props = lazyInitInnerProperties()
        try {
            props.setProperty(key, value.toString())
            persistProperties(props)
        } catch (_: Exception) {
            //do nothing
        }
    }

    /**
     * When the key is absent, the default is formatted with one decimal and parsed back, so a
     * default of 0.25 comes back as 0.3. Stored text is parsed with a '.' separator, which matches
     * what format writes.
     */
    fun getDouble(key: String, default: Double): Double {
        val props = lazyInitInnerProperties()
        return try {
            props.getProperty(key, format(default, 1)).toDouble()
        } catch (e: Exception) {
            default
        }
    }

    fun setDouble(key: String, value: Double, digits: Int = 3) {
        val props = lazyInitInnerProperties()
        try {
            props.setProperty(key, format(value, digits))
            persistProperties(props)
        } catch (_: Exception) {
            //do nothing
        }
    }

    fun setBoolean(key: String, value: Boolean = true) {
        val props = lazyInitInnerProperties()
        try {
            props.setProperty(key, value.toString())
            persistProperties(props)
        } catch (_: Exception) {
            //do nothing
        }
    }

    fun setString(key: String, value: String) {
        val props = lazyInitInnerProperties()
        try {
            props.setProperty(key, value)
            persistProperties(props)
        } catch (_: Exception) {
            //do nothing
        }
    }

    private fun remove(key: String) {
        val props = lazyInitInnerProperties()
        try {
            props.remove(key)
            persistProperties(props)
        } catch (_: Exception) {
        }
    }

    /**
     * FileOutputStream truncates the file, and store rewrites every key plus its header comment
     * lines. Each call therefore saves the entire in-memory table, not just the changed key.
     */
    private fun persistProperties(props: Properties) {
        val file = File(folderPath, "momiji.properties")
        if (file.exists() == false) file.createNewFile()
        val fos = FileOutputStream(file)
        fos.use { props.store(it, "") }
    }
}
