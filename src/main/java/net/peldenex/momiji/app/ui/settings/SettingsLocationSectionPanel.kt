/*
 * Builds the location section of the settings window as a Swing panel laid out with SpringLayout,
 * and keeps it in step with the app properties through the pub/sub hub. Each widget has a lazyInit
 * method that creates it once, anchors it to a neighbouring widget by calling that widget's
 * lazyInit, adds it to the panel and caches it in a nullable field, so creation order follows
 * anchor dependencies rather than call order. User edits are published as "did modify" messages
 * rather than written to the properties, and incoming language, latitude and longitude messages
 * refresh the texts or coordinate fields. updatePanelAccordingToProperties enables or hides the
 * location controls from useMyLocation and puts a page address into a QR code, carrying this
 * host's name and the port of a local GeolocationHttpServer. The server is started from init and
 * stopped only by closeHttpServer, which clears the field so a later lazyInitHttpServer starts a
 * new one.
 */
package net.peldenex.momiji.app.ui.settings

import com.kstruct.gethostname4j.Hostname

import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.util.TreeMap

import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SpinnerNumberModel
import javax.swing.SpringLayout

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.models.SupportedUnitSystem
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.services.GeolocationHttpServer
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareComboBox
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareQrCodeLabel
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyLocationLatitudeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyLocationLongitudeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyNearMeMetersRangeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyPreferredMapSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyUseMyLocationSettingMessage
import net.peldenex.momijicore.services.MapOpenerFactory
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.LatLongUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * The panel adds itself to parent during init, and window.controller supplies the starting
 * latitude and longitude text.
 */
class SettingsLocationSectionPanel(parent: JPanel, val window: SettingsWindow) :
    SettingsPanel(), PubSubSubscriber {

    companion object {
        /**
         * Topics handled directly in didReceive below; the instance getTopicsOfInterest merges
         * them with the superclass topics.
         */
        private val topicsOfInterest = setOf(
            PubSubTopics.userDidModifyPreferredLanguageSetting,
            PubSubTopics.userDidModifyLocationLatitudeSetting,
            PubSubTopics.userDidModifyLocationLongitudeSetting
        )

        /**
         * The instance override of the same name calls this through Companion explicitly, since an
         * unqualified call inside the override would call the override itself.
         */
        fun getTopicsOfInterest(): Set<PubSubTopic> {
            return topicsOfInterest
        }
    }

    /**
     * Every widget field stays null until its lazyInit method runs; once initUI has finished, each
     * one is non-null, and the lazyInit methods return it with !!.
     */
    private var locationHeaderLabel: JLabel? = null
    private var infoIcon: JLabel? = null
    private var disclaimer1Label: JTextArea? = null
    private var disclaimer2Label: JTextArea? = null
    private var useMyLocationCheckBox: JCheckBox? = null
    private var preferredMapLabel: JLabel? = null
    private var preferredMapComboBox: JComboBox<String>? = null
    /**
     * Kept so setPreferredMapComboBoxLanguage can detach the old listener before repopulating.
     * Otherwise the selection changes caused by removeAllItems and addItem would reach it and
     * publish preferred-map messages the user never chose.
     */
    private var preferredMapComboBoxActionListener: PreferredMapsComboBoxActionListener? = null
    private var latitudeLabel: JLabel? = null
    private var latitudeTextField: JTextField? = null
    private var longitudeLabel: JLabel? = null
    private var longitudeTextField: JTextField? = null
    private var nearMeLabel: JLabel? = null
    private var nearMeSpinner: JSpinner? = null
    private var nearMeUnitLabel: UserPreferenceAwareLabel? = null
    private var getLocationViaMapButton: JButton? = null
    private var getLocationViaBrowserButton: JButton? = null
    private var getLocationViaMobileLabel: JLabel? = null
    private var getLocationViaMobileQrCode: UserPreferenceAwareQrCodeLabel? = null
    private var geolocationHttpServer: GeolocationHttpServer? = null

    /** The near-me range is shown in km, or in miles under imperial units. */
    private val unitsInOneKilometer: Double
        get() = if (AppProperties.lazyLoadProperties().preferredUnits == SupportedUnitSystem.Imperial.setting) Constants.milesInOneKilometer else 1.0

    /**
     * The server is started before initUI because updatePanelAccordingToProperties, reached from
     * initUI, reads its port. Subscriptions are set up last, so the panel is not yet registered
     * while initUI publishes the spinner range and any cleared coordinates.
     */
    init {
        minimumSize = java.awt.Dimension(50, 50)
        lazyInitHttpServer()
        initUI()
        parent.add(this)
        setUpSubscriptions()
    }

    /**
     * Synchronized on the panel, like closeHttpServer and getHttpServer, so starting, stopping and
     * reading the server cannot interleave across threads. While a server exists, a second call
     * does nothing.
     */
    @Synchronized
    private fun lazyInitHttpServer() {
        if (geolocationHttpServer == null) {
            geolocationHttpServer = GeolocationHttpServer()
            geolocationHttpServer!!.start()
        }
    }

    /**
     * Stopping and then clearing the field lets a later updatePanelAccordingToProperties start a
     * fresh server through lazyInitHttpServer, instead of reading the port of a stopped one.
     */
    @Synchronized
    fun closeHttpServer() {
        if (geolocationHttpServer != null) {
            geolocationHttpServer!!.stop()
            geolocationHttpServer = null
        }
    }

    /**
     * Returns null after closeHttpServer until something calls lazyInitHttpServer again.
     */
    @Synchronized
    fun getHttpServer(): GeolocationHttpServer? {
        return geolocationHttpServer
    }

    /**
     * The call list is not the creation order, because each lazyInit first creates its anchor. For
     * example, lazyInitPreferredMapLabel runs before lazyInitPreferredMapComboBox, but it creates
     * the combo box itself as its anchor, so the later call only returns the cached box.
     */
    private fun initUI() {
        layout = SpringLayout()

        minimumSize = Dimension(500 - Constants.uISectionRightMargin, 500)
        preferredSize = Dimension(500 - Constants.uISectionRightMargin, 5000)

        val uiMode = UIModeManager.getUIMode()
        // The background is taken once from the theme for the current UI mode; nothing in this
        // class reapplies it afterwards.
        background = UIModeManager.getTheme().getPaneBackgroundColor(uiMode)

        lazyInitLocationHeaderLabel(this)
        lazyInitInfoIcon(this)
        lazyInitDisclaimer1Label(this)
        lazyInitDisclaimer2Label(this)
        lazyInitPreferredMapLabel(this)
        lazyInitPreferredMapComboBox(this)
        lazyInitUseMyLocationCheckBox(this)
        lazyInitLatitudeLabel(this)
        lazyInitLatitudeTextField(this)
        lazyInitLongitudeLabel(this)
        lazyInitLongitudeTextField(this)
        lazyInitNearMeLabel(this)
        lazyInitNearMeSpinner(this)
        lazyInitNearMeUnitLabel(this)
        lazyInitGetLocationViaMapButton(this)
        lazyInitGetLocationViaBrowserButton(this)
        lazyInitGetLocationViaMobileLabel(this)
        lazyInitGetLocationViaMobileQrCode(this)

        // Runs only after every widget exists. It sets the enabled states, the QR code and the
        // spinner value from the stored properties.
        updatePanelAccordingToProperties()

        // Fills disclaimer2, which is created without text, and rebuilds the map combo box a
        // second time after its first fill at creation.
        setTextsToPreferredLanguage()
    }

    /**
     * Top of the anchor chain. It is tied only to the panel, and every other widget is placed
     * relative to it directly or through other widgets.
     */
    private fun lazyInitLocationHeaderLabel(parent: JPanel): JLabel {
        if (locationHeaderLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.location.location-header-label",
                "Location"
            )
            val fontFace = FontManager.getPreferredFont()
            label.font = Font(fontFace, Font.BOLD, 15)

            val layout = parent.layout as SpringLayout
            // Negative offsets on EAST constraints, used throughout, put the widget's east edge
            // that many pixels left of the panel's east edge, which leaves the right margin.
            layout.putConstraint(SpringLayout.WEST, label, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)

            locationHeaderLabel = label
            parent.add(label)
        }
        return locationHeaderLabel!!
    }

    private fun lazyInitInfoIcon(parent: JPanel): JLabel {
        if (infoIcon == null) {
            val label = UserPreferenceAwareLabel(
                "info.svg"
            )

            // Placed 10 px left of disclaimer1 with matching top edges, so the icon sits in the
            // indent that disclaimer1 adds.
            val anchor = lazyInitDisclaimer1Label(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, anchor)

            infoIcon = label
            parent.add(label)
        }
        return infoIcon!!
    }

    private fun lazyInitDisclaimer1Label(parent: JPanel): JTextArea {
        if (disclaimer1Label == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "settings.location.disclaimer1-label",
                "Momiji strives to offer private web search and your location is a big part of identifying who you are.  As such, location functionality is turned off by default.  Also please note that, while Momiji can still offer location-based searching, it does not directly avail itself of OS-level geolocation services."
            )

            val anchor = lazyInitLocationHeaderLabel(parent)
            val layout = parent.layout as SpringLayout
            // The offset is measured from the header's west edge, which is already at the left
            // margin. With a margin of m, the disclaimer starts 2m + 10 px from the panel's west
            // edge.
            layout.putConstraint(SpringLayout.WEST, label, Constants.uISectionLeftMargin + 10, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)

            disclaimer1Label = label
            parent.add(label)
        }
        return disclaimer1Label!!
    }

    private fun lazyInitDisclaimer2Label(parent: JPanel): JTextArea {
        if (disclaimer2Label == null) {
            // Created without a key because its text needs a substitution that
            // setTextsToPreferredLanguage performs.
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()

            val anchor = lazyInitDisclaimer1Label(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)

            disclaimer2Label = label
            parent.add(label)
        }
        return disclaimer2Label!!
    }

    private fun lazyInitPreferredMapLabel(parent: JPanel): JLabel {
        if (preferredMapLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.location.preferred-map-label",
                "Preferred Map"
            )
            // horizontalTextPosition places the text relative to the label's icon; it does not
            // align the label within its own bounds.
            label.horizontalTextPosition = JLabel.RIGHT

            val anchor = lazyInitPreferredMapComboBox(parent)
            val layout = parent.layout as SpringLayout
            // The label spans from the left margin plus 10 to 10 px short of the combo box, whose
            // west edge is fixed at 200, so longer localized text has only that width.
            layout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.WEST, label, Constants.uISectionLeftMargin + 10, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, anchor)

            preferredMapLabel = label
            parent.add(label)
        }
        return preferredMapLabel!!
    }

    private fun lazyInitPreferredMapComboBox(parent: JPanel): JComboBox<String> {
        if (preferredMapComboBox == null) {
            val comboBox = UserPreferenceAwareComboBox<String>()

            val anchor = lazyInitDisclaimer2Label(parent)
            val layout = parent.layout as SpringLayout
            // A fixed 200 px from the panel's west edge, independent of the label's text width.
            layout.putConstraint(SpringLayout.WEST, comboBox, 200, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, comboBox, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, comboBox, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)

            preferredMapComboBox = comboBox
            parent.add(comboBox)

            // The box is populated as soon as it exists, so items and the stored selection are
            // present before any other widget is laid out against it.
            setPreferredMapComboBoxLanguage()
        }
        return preferredMapComboBox!!
    }

    private fun lazyInitUseMyLocationCheckBox(parent: JPanel): JCheckBox {
        if (useMyLocationCheckBox == null) {
            val checkbox = UIResourceUtil.getUserPreferenceAwareCheckBox(
                "settings.location.use-my-location-checkbox",
                "Use my location"
            )
            // The starting state comes from the properties. The listener only publishes the new
            // state; it does not enable or disable the coordinate controls, which happens only in
            // updatePanelAccordingToProperties.
            checkbox.isSelected = AppProperties.lazyLoadProperties().useMyLocation
            checkbox.addActionListener {
                val msg = PubSubUserDidModifyUseMyLocationSettingMessage(checkbox.isSelected)
                msg.sendViaMainHub()
            }

            // Anchored below the preferred-map label, so this row follows the combo-box row.
            val anchor = lazyInitPreferredMapLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, checkbox, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.NORTH, checkbox, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)

            useMyLocationCheckBox = checkbox
            parent.add(checkbox)
        }
        return useMyLocationCheckBox!!
    }

    private fun lazyInitLatitudeLabel(parent: JPanel): JLabel {
        if (latitudeLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.location.latitude-label",
                "Latitude"
            )
            label.horizontalTextPosition = JLabel.RIGHT

            val anchor = lazyInitLatitudeTextField(parent)
            val layout = parent.layout as SpringLayout
            // The label's east edge sits one left-margin width short of the text field, and the
            // two are vertically centred on each other.
            layout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionLeftMargin, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, anchor)

            latitudeLabel = label
            parent.add(label)
        }
        return latitudeLabel!!
    }

    private fun lazyInitLatitudeTextField(parent: JPanel): JTextField {
        if (latitudeTextField == null) {
            val textField = JTextField()

            // The starting value comes from the window's controller rather than AppProperties.
            // Null gives an empty field; otherwise the value is passed to AppProperties.format
            // with 7 as the precision argument.
            val latitude = window.controller.getLatitude()
            if (latitude == null) {
                textField.text = ""
            } else {
                textField.text = AppProperties.format(latitude, 7)
            }
            textField.addFocusListener(object : FocusListener {
                override fun focusGained(e: FocusEvent?) {
                }

                // The value is committed only on focus loss, not while typing. An empty field
                // publishes null, meaning the latitude is cleared. Text that isn't a coordinate
                // publishes nothing, so the stored latitude stays. Otherwise the text is first
                // rewritten to its conformant form, and the published value is parsed from that
                // text, so the field and the message always agree.
                override fun focusLost(e: FocusEvent?) {
                    var newValue: Double? = null
                    val text = textField.text
                    if (text.isNotEmpty()) {
                        val rawText = textField.text
                        // On text that isn't a coordinate, the early return also leaves the user's
                        // text in the field as typed.
                        val conformantText = LatLongUtils.getConformantLatitude(rawText) ?: return
                        textField.text = conformantText
                        newValue = conformantText.toDouble()
                    }
                    val msg = PubSubUserDidModifyLocationLatitudeSettingMessage(newValue)
                    msg.sendViaMainHub()
                }
            })

            val anchor = lazyInitUseMyLocationCheckBox(parent)
            val layout = parent.layout as SpringLayout
            // 100 px right of the checkbox's west edge, 10 px below it; the latitude label fits
            // into the space to its left.
            layout.putConstraint(SpringLayout.WEST, textField, 100, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.EAST, textField, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, textField, 10, SpringLayout.SOUTH, anchor)

            latitudeTextField = textField
            parent.add(textField)
        }
        return latitudeTextField!!
    }

    private fun lazyInitLongitudeLabel(parent: JPanel): JLabel {
        if (longitudeLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.location.longitude-label",
                "Longitude"
            )
            label.horizontalTextPosition = JLabel.RIGHT

            val anchor = lazyInitLongitudeTextField(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionLeftMargin, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, anchor)

            longitudeLabel = label
            parent.add(label)
        }
        return longitudeLabel!!
    }

    private fun lazyInitLongitudeTextField(parent: JPanel): JTextField {
        if (longitudeTextField == null) {
            val textField = JTextField()

            // Same source and formatting rule as the latitude field, read from the controller's
            // longitude.
            val longitude = window.controller.getLongitude()
            if (longitude == null) {
                textField.text = ""
            } else {
                textField.text = AppProperties.format(longitude, 7)
            }
            textField.addFocusListener(object : FocusListener {
                override fun focusGained(e: FocusEvent?) {
                }

                // Same rules as the latitude field: empty publishes null, text that isn't a
                // coordinate publishes nothing, and otherwise the conformant text is written back
                // and then parsed.
                override fun focusLost(e: FocusEvent?) {
                    var newValue: Double? = null
                    val text = textField.text
                    if (text.isNotEmpty()) {
                        val rawText = textField.text
                        val conformantText = LatLongUtils.getConformantLongitude(rawText) ?: return
                        textField.text = conformantText
                        newValue = conformantText.toDouble()
                    }
                    val msg = PubSubUserDidModifyLocationLongitudeSettingMessage(newValue)
                    msg.sendViaMainHub()
                }
            })

            // Left-aligned with the latitude field and 10 px below it, so both coordinate fields
            // share the same column.
            val anchor = lazyInitLatitudeTextField(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, textField, 0, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.EAST, textField, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, textField, 10, SpringLayout.SOUTH, anchor)

            longitudeTextField = textField
            parent.add(textField)
        }
        return longitudeTextField!!
    }

    private fun lazyInitNearMeLabel(parent: JPanel): JLabel {
        if (nearMeLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.location.near-me-label",
                "Filter \"near me\" searches to within "
            )
            label.horizontalTextPosition = JLabel.RIGHT

            val anchor = lazyInitNearMeSpinner(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionLeftMargin, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, anchor)

            nearMeLabel = label
            parent.add(label)
        }
        return nearMeLabel!!
    }

    private fun lazyInitNearMeSpinner(parent: JPanel): JSpinner {
        if (nearMeSpinner == null) {
            val spinner = JSpinner()
            // The listener is attached before the model is set, so installing the model and every
            // later setValue call, including the one in updatePanelAccordingToProperties, can
            // publish a range message. The spinner value, in km or under imperial units in miles,
            // is turned into meters. For example, 100 gives 100000.0, or about 160934 for 100 mi.
            spinner.addChangeListener {
                val value = spinner.value as Int
                val range = value * 1000.toDouble() / unitsInOneKilometer
                val msg = PubSubUserDidModifyNearMeMetersRangeSettingMessage(range)
                msg.sendViaMainHub()
            }
            // Starts at 100, with arrows stepping by 10 between 50 and 1000.
            // SpinnerNumberModel.setValue does not check those bounds, so the value written in
            // updatePanelAccordingToProperties can lie outside them, for example 2 for a stored
            // 1500 m.
            val model = SpinnerNumberModel(100, 50, 1000, 10)
            spinner.model = model

            // The unit label is placed first, under the longitude field, and the spinner sits 10
            // px to its left with matching vertical centres.
            val anchor = lazyInitNearMeUnitLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, spinner, -10, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.VERTICAL_CENTER, spinner, 0, SpringLayout.VERTICAL_CENTER, anchor)

            nearMeSpinner = spinner
            parent.add(spinner)
        }
        return nearMeSpinner!!
    }

    private fun lazyInitNearMeUnitLabel(parent: JPanel): JLabel {
        if (nearMeUnitLabel == null) {
            // The unit text is chosen once, when the label is created; setValues later switches
            // its key if the unit system changes.
            val preferredUnits = AppProperties.lazyLoadProperties().preferredUnits
            var label: UserPreferenceAwareLabel
            if (preferredUnits == SupportedUnitSystem.Imperial.setting) {
                label = UIResourceUtil.getUserPreferenceAwareLabel("settings.location.near-me-unit-imperial-label", "mi")
            } else {
                label = UIResourceUtil.getUserPreferenceAwareLabel("settings.location.near-me-unit-metric-label", "km")
            }

            val anchor = lazyInitLongitudeTextField(parent)
            val layout = parent.layout as SpringLayout
            // Right-aligned with the longitude field and one top-margin below it.
            layout.putConstraint(SpringLayout.EAST, label, 0, SpringLayout.EAST, anchor)
            layout.putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)

            nearMeUnitLabel = label
            parent.add(label)
        }
        return nearMeUnitLabel!!
    }

    private fun lazyInitGetLocationViaMapButton(parent: JPanel): JButton {
        if (getLocationViaMapButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                null,
                "settings.location.get-location-via-map-button",
                "Manually get location via Map..."
            )
            button.preferredSize = Dimension(250, 30)
            // Sends only the topic, with no payload; this panel does nothing else on click.
            button.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToOpenPreferredMap)
            }

            // Placed at the left margin under the spinner row; the browser button is then stacked
            // under this one.
            val anchor = lazyInitNearMeSpinner(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, button, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.NORTH, button, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)

            getLocationViaMapButton = button
            parent.add(button)
        }
        return getLocationViaMapButton!!
    }

    private fun lazyInitGetLocationViaBrowserButton(parent: JPanel): JButton {
        if (getLocationViaBrowserButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                null,
                "settings.location.get-location-via-browser-button",
                "Get location via Browser..."
            )
            button.preferredSize = Dimension(250, 30)
            button.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToOpenBrowserToGetGeolocation)
            }

            val anchor = lazyInitGetLocationViaMapButton(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, button, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.NORTH, button, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)

            getLocationViaBrowserButton = button
            parent.add(button)
        }
        return getLocationViaBrowserButton!!
    }

    private fun lazyInitGetLocationViaMobileLabel(parent: JPanel): JLabel {
        if (getLocationViaMobileLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.location.get-location-via-mobile-label",
                "Get location via mobile device..."
            )

            // Centred horizontally under the QR code with a 10 px gap, so it moves with the code.
            val anchor = lazyInitGetLocationViaMobileQrCode(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, label, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            layout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)

            getLocationViaMobileLabel = label
            parent.add(label)
        }
        return getLocationViaMobileLabel!!
    }

    /**
     * isEnabled chooses a normal or faded foreground, but it matters only on the first call; later
     * calls return the cached label whatever is passed.
     */
    private fun lazyInitGetLocationViaMobileQrCode(parent: JPanel, isEnabled: Boolean = true): UserPreferenceAwareQrCodeLabel {
        if (getLocationViaMobileQrCode == null) {

            val label: UserPreferenceAwareQrCodeLabel
            if (isEnabled) {
                label = UserPreferenceAwareQrCodeLabel()
            } else {
                label = UserPreferenceAwareQrCodeLabel(null, Theme.Label.FadedLabelForeground)
            }
            label.minimumSize = Dimension(100, 100)

            // Right-aligned with the unit label, and therefore with the longitude field, one
            // top-margin below it.
            val anchor = lazyInitNearMeUnitLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, label, 0, SpringLayout.EAST, anchor)
            layout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                anchor
            )

            getLocationViaMobileQrCode = label
            parent.add(label)
        }
        return getLocationViaMobileQrCode!!
    }

    /**
     * Public so callers can re-sync the panel after properties change; it is safe to repeat
     * because every widget comes from its lazyInit method.
     */
    fun updatePanelAccordingToProperties() {
        val appProperties = AppProperties.lazyLoadProperties()

        val useMyLocation = appProperties.useMyLocation

        lazyInitLatitudeLabel(this).isEnabled = useMyLocation
        lazyInitLongitudeLabel(this).isEnabled = useMyLocation
        lazyInitLatitudeTextField(this).isEnabled = useMyLocation
        lazyInitLongitudeTextField(this).isEnabled = useMyLocation
        // With location off, the fields are emptied and null is published for both coordinates, so
        // the stored values are cleared too. This happens again on every call while location stays
        // off.
        if (!useMyLocation) {
            lazyInitLatitudeTextField(this).text = ""
            lazyInitLongitudeTextField(this).text = ""
            PubSubUserDidModifyLocationLatitudeSettingMessage(null).sendViaMainHub()
            PubSubUserDidModifyLocationLongitudeSettingMessage(null).sendViaMainHub()
        }
        // The host name is looked up on every call, so the QR code reflects the current name each
        // time the panel is updated.
        val hostName = Hostname.getHostname()
        // Restarts the server if closeHttpServer has run, which is what makes the following !!
        // hold.
        lazyInitHttpServer()
        val port = geolocationHttpServer!!.port
        // The web page redirects the browser's geolocation back to the local HTTP server
        val url = "https://www.geo-locator.example/momiji/geo/geolocation.html?redirecthost=${hostName}&redirectport=${port}"
        // The address is encoded only when location is on; when it is off, the QR code and its
        // caption are only hidden and keep their last contents.
        if (useMyLocation) {
            val qrCode = lazyInitGetLocationViaMobileQrCode(this)
            qrCode.setTextToEncode(url)
            qrCode.isVisible = true
            lazyInitGetLocationViaMobileLabel(this).isVisible = true
        } else {
            lazyInitGetLocationViaMobileQrCode(this).isVisible = false
            lazyInitGetLocationViaMobileLabel(this).isVisible = false
        }
        lazyInitNearMeLabel(this).isEnabled = useMyLocation
        lazyInitNearMeSpinner(this).isEnabled = useMyLocation
        val metersRange = AppProperties.lazyLoadProperties().nearMeMetersRange
        // Shown in km, or in miles under imperial units, rounded to whole units. For example,
        // 25000 m becomes 25, and 1500 m becomes 2. Because the spinner's change listener turns it
        // back into meters, a changed value can publish a range that differs from the stored one.
        val inUnits = Math.round(metersRange / 1000 * unitsInOneKilometer).toInt()
        // Assigning the same value the spinner already holds fires no change event, so no range
        // message is sent in that case.
        lazyInitNearMeSpinner(this).value = inUnits

        lazyInitNearMeUnitLabel(this).isEnabled = useMyLocation

        lazyInitGetLocationViaMapButton(this).isEnabled = useMyLocation
        lazyInitGetLocationViaBrowserButton(this).isEnabled = useMyLocation
    }

    /**
     * Called last from init; the hub is given the whole panel, and getTopicsOfInterest below lists
     * what it handles.
     */
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        // A new set is built on every call; topics present in both sources appear only once.
        val result: MutableSet<PubSubTopic> = HashSet()
        val toi = super.getTopicsOfInterest()
        result.addAll(toi)
        result.addAll(Companion.getTopicsOfInterest())
        return result
    }

    /**
     * Each of the three own topics is consumed and reported as handled with true; any other topic
     * is passed to SettingsPanel.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        if (topic == PubSubTopics.userDidModifyPreferredLanguageSetting) {
            handleUserDidModifyPreferredLanguageSetting(message)
            return true
        }
        if (topic == PubSubTopics.userDidModifyLocationLatitudeSetting) {
            handleUserDidModifyLocationLatitudeSetting(message)
            return true
        }
        if (topic == PubSubTopics.userDidModifyLocationLongitudeSetting) {
            handleUserDidModifyLocationLongitudeSetting(message)
            return true
        }
        return super.didReceive(message)
    }

    /**
     * Only the combo box and disclaimer2 are rebuilt here; the other labels are
     * user-preference-aware widgets and are not touched.
     */
    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        setTextsToPreferredLanguage()
    }

    private fun handleUserDidModifyLocationLatitudeSetting(message: PubSubMessage) {
        try {
            // A message of another type throws ClassCastException here, and the catch below
            // swallows it.
            message as PubSubUserDidModifyLocationLatitudeSettingMessage
            // A null latitude is ignored, so clearing arrives at this field only through
            // updatePanelAccordingToProperties, which empties it itself.
            val newValue = message.value ?: return
            val textField = lazyInitLatitudeTextField(this)
            val latText = textField.text
            if (latText.isNotEmpty()) {
                val value = latText.toDouble()
                if (value == newValue) return
            }
            textField.text = AppProperties.format(newValue, 7)
        } catch (_: Exception) {
            // Do nothing
        }
    }

    /**
     * Mirrors the latitude handler: null is ignored, equal values are skipped, and any exception
     * leaves the field as it is.
     */
    private fun handleUserDidModifyLocationLongitudeSetting(message: PubSubMessage) {
        try {
            message as PubSubUserDidModifyLocationLongitudeSettingMessage
            val newValue = message.value ?: return
            val textField = lazyInitLongitudeTextField(this)
            val longText = textField.text
            if (longText.isNotEmpty()) {
                val value = longText.toDouble()
                if (value == newValue) return
            }
            textField.text = AppProperties.format(newValue, 7)
        } catch (_: Exception) {
            // Do nothing
        }
    }

    private fun setTextsToPreferredLanguage() {
        setPreferredMapComboBoxLanguage()
        val preferredLocale = LocaleManager.getPreferredLocale()
        // The localized template contains the literal <variable> placeholder, which is replaced
        // below with a name chosen for the closest supported language.
        val textTemplate = UIResourceUtil.getLocalizedText(
            "settings.location.disclaimer2-label",
            preferredLocale,
            "If you do choose to provide your location it will be stored in <variable> and will be additionally encrypted."
        )
        val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
        val solutionName = EnvironmentUtils.getSecureStorageSolutionName(languageCode)
        // replace substitutes every occurrence of the placeholder, not just the first.
        val text = textTemplate.replace("<variable>", solutionName)
        lazyInitDisclaimer2Label(this).text = text
    }

    /**
     * Detaches the listener, refills the items for the current language, reselects the stored map
     * and then reattaches a new listener, so the whole refill publishes nothing.
     */
    private fun setPreferredMapComboBoxLanguage() {
        val comboBox = lazyInitPreferredMapComboBox(this)
        if (preferredMapComboBoxActionListener != null) {
            comboBox.removeActionListener(preferredMapComboBoxActionListener)
        }
        comboBox.removeAllItems()
        // Keyed by UUID string, so items appear sorted by UUID, not by display name.
        val map: TreeMap<String, String> = TreeMap()
        val preferredLocale = LocaleManager.getPreferredLocale()
        val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
        val defaultMapId = AppProperties.lazyLoadProperties().preferredMapOpenerId
        val mapOpeners = MapOpenerFactory.available
        for (mapOpener in mapOpeners) {
            val names = mapOpener.names
            // Every available opener must have a name for the closest supported language, or the
            // !! throws and the refill stops partway.
            map[mapOpener.uuid.toString()] = names[languageCode]!!
        }
        // If no UUID matches the stored id, indexToSelect stays -1 and the box keeps whichever
        // item became selected while the items were added.
        var indexToSelect = -1
        var index = 0
        for (uuid in map.keys) {
            val text = map[uuid]
            comboBox.addItem(text)
            if (uuid == defaultMapId) {
                indexToSelect = index
            }
            index++
        }
        if (indexToSelect > -1) {
            comboBox.selectedIndex = indexToSelect
        }
        // A new listener instance is attached only after the items are in, so that refilling the
        // box never triggers a publish.
        preferredMapComboBoxActionListener = PreferredMapsComboBoxActionListener()
        comboBox.addActionListener(preferredMapComboBoxActionListener)
    }

    /**
     * Only the unit label's key is switched; the spinner number is not rescaled here, since the
     * next updatePanelAccordingToProperties recomputes it from meters.
     */
    override fun setValues() {
        val preferredUnits = AppProperties.lazyLoadProperties().preferredUnits
        if (preferredUnits == SupportedUnitSystem.Imperial.setting) {
            nearMeUnitLabel?.setLocation("settings.location.near-me-unit-imperial-label")
        } else {
            nearMeUnitLabel?.setLocation("settings.location.near-me-unit-metric-label")
        }
    }

    /**
     * Maps the selected display name back to an opener by comparing localized names, walking
     * MapOpenerFactory.available in its own order. If two openers share a name in that language,
     * the first in that order is published; a null selection matches none and sends nothing.
     */
    private class PreferredMapsComboBoxActionListener : ActionListener {
        override fun actionPerformed(e: ActionEvent?) {

            // Returns early when there is no event or source, before the cast to JComboBox is
            // attempted.
            if (e == null || e.source == null) return
            val source = e.source
            val selectedName = (source as JComboBox<*>).selectedItem

            val preferredLocale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            val mapOpeners = MapOpenerFactory.available
            for (mapOpener in mapOpeners) {
                val names = mapOpener.names
                // The same !! rule applies as in the refill: an opener without a name for this
                // language throws before later openers are checked.
                val name = names[languageCode]!!
                if (name == selectedName) {
                    val uuid = mapOpener.uuid
                    val msg = PubSubUserDidModifyPreferredMapSettingMessage(uuid)
                    msg.sendViaMainHub()
                    break
                }
            }
        }
    }
}
