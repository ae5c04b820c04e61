/*
 * Builds the Appearance section of the settings screen: a header, combo boxes for language, theme
 * and units, and a hamburger-menu checkbox with an icon and a wrapped description. Each control is
 * made by a lazyInit method that stores it in a nullable field. That method pins the control with
 * SpringLayout to the control above or beside it, calling that control's own lazyInit, so the
 * layout chain builds correctly whatever order initUI uses. Each control reads its starting value
 * from AppProperties; the language, theme and units listeners write the new choice back and
 * publish a PubSub message, while the checkbox only publishes. The panel subscribes to the
 * language-change topic and, on the Swing event thread, refills the units and theme lists so their
 * labels follow the new language.
 */
package net.peldenex.momiji.app.ui.settings

import java.awt.Dimension
import java.awt.Font
import java.util.HashMap
import java.util.Locale
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingUtilities
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.models.SupportedUnitSystem
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareCheckbox
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareComboBox
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.themes.ThemeFactory
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyPreferredLanguageSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyPreferredThemeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyPreferredUnitsSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyUseHamburgerMenuSettingMessage
import net.peldenex.momijicore.models.language.SupportedLanguages
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class SettingsAppearanceSectionPanel(parent: JPanel) : SettingsPanel(), PubSubSubscriber {
    /**
     * These fields start null and are filled once by their lazyInit getter, which then returns the
     * value with !!. After initUI has run, each one is non-null, and later getter calls return the
     * same instance instead of adding a duplicate component.
     */
    private var appearanceHeaderLabel: JLabel? = null
    private var preferredLanguageLabel: JLabel? = null
    private var preferredLanguageValue: UserPreferenceAwareComboBox<String>? = null
    private var preferredThemeLabel: JLabel? = null
    private var preferredThemeValue: UserPreferenceAwareComboBox<String>? = null
    private var preferredUnitsLabel: JLabel? = null
    private var preferredUnitsValue: UserPreferenceAwareComboBox<String>? = null
    private var useHamburgerMenuCheckBox: UserPreferenceAwareCheckbox? = null
    private var useHamburgerMenuExampleIcon: JLabel? = null
    private var useHamburgerMenuDescriptionInfoIcon: JLabel? = null
    private var useHamburgerMenuDescriptionLabel: JTextArea? = null

    /**
     * Controls are built and the panel is sized before it is added to parent, and subscription
     * starts last, once every control exists. The 50x50 minimum set here is replaced inside
     * initUI.
     */
    init {
        minimumSize = Dimension(50, 50)
        initUI()
        parent.add(this)
        setUpSubscriptions()
    }

    private fun initUI() {
        layout = SpringLayout()
        lazyInitAppearanceHeaderLabel(this)
        lazyInitPreferredLanguageLabel(this)
        lazyInitPreferredLanguageValue(this)
        lazyInitPreferredThemeLabel(this)
        lazyInitPreferredThemeValue(this)
        lazyInitPreferredUnitsLabel(this)
        lazyInitPreferredUnitsValue(this)
        lazyInitUseHamburgerMenuCheckBox(this)
        lazyInitUseHamburgerMenuExampleIcon(this)
        lazyInitUseHamburgerMenuDescriptionInfoIcon(this)
        lazyInitUseHamburgerMenuDescriptionLabel(this)
        // Width is 500 minus the section right margin and height is 500; the same size is used as
        // both minimum and preferred.
        minimumSize = Dimension(500 - Constants.uISectionRightMargin, 500)
        preferredSize = Dimension(500 - Constants.uISectionRightMargin, 500)
    }

    /**
     * Root of the layout chain: every other control anchors, directly or through others, to this
     * header. The east offset is negative because SpringLayout measures it from the panel's east
     * edge, so a negative value moves the label inward.
     */
    private fun lazyInitAppearanceHeaderLabel(parent: JPanel): JLabel {
        if (appearanceHeaderLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel("settings.appearance.appearance-header-label", "Appearance")
            val fontFace = FontManager.getPreferredFont()
            label.setFont(Font(fontFace, Font.BOLD, 15))
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.WEST, label, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.EAST, label, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
            parent.add(label)
            appearanceHeaderLabel = label
        }
        return appearanceHeaderLabel!!
    }

    private fun lazyInitPreferredLanguageLabel(parent: JPanel): JLabel {
        if (preferredLanguageLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel("settings.appearance.preferred-language-label", "Preferred Language")
            // Calling the header's getter rather than reading the field makes sure the anchor
            // exists. The left margin is added to the header's west edge, which indents this
            // label; the labels below copy this indent through their 0 offsets.
            val anchor = lazyInitAppearanceHeaderLabel(parent)
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.WEST, label, Constants.uISectionLeftMargin, SpringLayout.WEST, anchor)
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parent.add(label)
            preferredLanguageLabel = label
        }
        return preferredLanguageLabel!!
    }

    private fun lazyInitPreferredLanguageValue(parent: JPanel): UserPreferenceAwareComboBox<String> {
        if (preferredLanguageValue == null) {
            val currentPreferredLanguage = AppProperties.lazyLoadProperties().getPreferredLanguageCode()
            val currentSystemLanguage = Locale.getDefault().language

            // The system-default entry shows its name in the stored preferred language. When
            // SupportedLanguages recognises the JVM default locale's language, that language's own
            // name is added in parentheses; otherwise the bare name is used.
            val systemDefault = SupportedLanguages.SystemDefault.getNameIn(currentPreferredLanguage)
            val currentLanguageName = SupportedLanguages.getForLanguageCode(currentSystemLanguage)
            val displayableSystemDefault = if (currentLanguageName != null) {
                "$systemDefault (${currentLanguageName.getNameInOwnLanguage()})"
            } else {
                systemDefault
            }

            val displayTexts = HashMap<String, String?>()
            displayTexts[SupportedLanguages.SystemDefault.languageCode] = displayableSystemDefault

            for (lang in SupportedLanguages.nonSystemDefaultLanguages) {
                val langInCurrentLanguage = lang.getNameIn(currentPreferredLanguage)
                val langInOwnLanguage = lang.getNameInOwnLanguage()
                // Both names are shown only when they differ. For example, if getNameIn gives
                // "German" and getNameInOwnLanguage gives "Deutsch", the entry reads "German
                // (Deutsch)"; if both give the same text, it appears once.
                if (langInCurrentLanguage != langInOwnLanguage) {
                    displayTexts[lang.languageCode] = "$langInCurrentLanguage ($langInOwnLanguage)"
                } else {
                    displayTexts[lang.languageCode] = langInCurrentLanguage
                }
            }

            val comboBox = UserPreferenceAwareComboBox<String>()

            val comboBoxSize = Dimension(250, 25)
            comboBox.setPreferredSize(comboBoxSize)

            // Items are added in displayOrder. A code missing from displayTexts still gets an
            // empty entry, so item index i always matches displayOrder[i], which the selection
            // loop below and the listener both depend on.
            for (item in SupportedLanguages.displayOrder) {
                val displayText = displayTexts.getOrDefault(item.languageCode, "")
                comboBox.addItem(displayText)
            }
            val languageCode = AppProperties.lazyLoadProperties().getPreferredLanguageCode()
            val displayOrder = SupportedLanguages.displayOrder
            // Selects the stored language by its position. If no entry's code matches, the
            // selection stays wherever the combo box put it while the items were added.
            for (i in displayOrder.indices) {
                if (displayOrder[i].languageCode == languageCode) {
                    comboBox.selectedIndex = i
                    break
                }
            }

            comboBox.addActionListener {
                for (item in SupportedLanguages.displayOrder) {
                    // This matches on item.id against the selected index. It therefore relies on
                    // each language's id equalling its position in displayOrder, the same
                    // order used to fill the list.
                    if (item.id == comboBox.selectedIndex) {
                        // Steps run as reset, then store the code, then publish. Publishing last
                        // means anything the message triggers, including this panel's own handler,
                        // runs after the new preference has been saved.
                        UIResourceUtil.reset()
                        AppProperties.lazyLoadProperties().setPreferredLanguageCode(item.languageCode)
                        PubSubUserDidModifyPreferredLanguageSettingMessage(item).sendViaMainHub()
                    }
                }
            }

            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.WEST, comboBox, 10, SpringLayout.EAST, lazyInitPreferredLanguageLabel(parent))
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.VERTICAL_CENTER, comboBox, 0, SpringLayout.VERTICAL_CENTER, lazyInitPreferredLanguageLabel(parent))

            parent.add(comboBox)
            preferredLanguageValue = comboBox
        }
        return preferredLanguageValue!!
    }

    private fun lazyInitPreferredThemeLabel(parent: JPanel): JLabel {
        if (preferredThemeLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel("settings.appearance.preferred-theme-label", "Theme")
            val anchor = lazyInitPreferredLanguageLabel(parent)
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, anchor)
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parent.add(label)
            preferredThemeLabel = label
        }
        return preferredThemeLabel!!
    }

    private fun lazyInitPreferredThemeValue(parent: JPanel): UserPreferenceAwareComboBox<String> {
        if (preferredThemeValue == null) {
            // Theme names are taken in the stored language code or, when that is empty, in the
            // closest supported language to LocaleManager's preferred locale. The listener
            // resolves the language the same way, so its name-to-code lookup matches the names
            // shown here.
            var languageCode = AppProperties.lazyLoadProperties().getPreferredLanguageCode()
            if (languageCode.isEmpty()) {
                val locale = LocaleManager.getPreferredLocale()
                languageCode = EnvironmentUtils.getClosestSupportedLanguage(locale)
            }
            // Despite its name, currentPreferredUnits holds the stored theme code. It is compared
            // against each theme code below to pick the starting selection.
            val currentPreferredUnits = AppProperties.lazyLoadProperties().getPreferredThemeCode()
            val supportedThemes = ThemeFactory.getSupportedThemeCodes()

            val comboBox = UserPreferenceAwareComboBox<String>()

            val comboBoxSize = Dimension(250, 25)
            comboBox.setPreferredSize(comboBoxSize)
            val displayTexts = HashMap<String, String?>()
            for (themeCode in supportedThemes) {
                displayTexts[themeCode] = getDisplayTextForThemeCode(languageCode, themeCode)
            }
            // Items appear in the HashMap's key iteration order, not in the order
            // getSupportedThemeCodes returned them.
            for (setting in displayTexts.keys) {
                val displayText = displayTexts[setting]
                // The !! holds because every key was just given a non-null String by
                // getDisplayTextForThemeCode.
                comboBox.addItem(displayText!!)
                if (setting == currentPreferredUnits) {
                    comboBox.selectedItem = displayText
                }
            }

            comboBox.addActionListener {
                // This is true while handleUserDidModifyPreferredLanguageSetting rebuilds the
                // list, so the in-between selections made there are neither saved nor published.
                if (comboBox.isIgnoringActions()) {
                    return@addActionListener
                }
                val languageCode = AppProperties.lazyLoadProperties().getPreferredLanguageCode()

                val languageCodeToUse = if (languageCode.isEmpty()) {
                    val locale = LocaleManager.getPreferredLocale()
                    EnvironmentUtils.getClosestSupportedLanguage(locale)
                } else {
                    languageCode
                }
                // The selected name is turned back into a code using the language the items were
                // named in; themeName!! throws if nothing is selected. An empty code means no
                // theme matched, and then nothing is saved or sent.
                val themeName = comboBox.selectedItem as String?
                val themeCode = getThemeCodeForThemeName(languageCodeToUse, themeName!!)
                if (themeCode.isNotEmpty()) {
                    AppProperties.lazyLoadProperties().setPreferredThemeCode(themeCode)
                    PubSubUserDidModifyPreferredThemeSettingMessage(themeCode).sendViaMainHub()
                }
            }

            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.WEST, comboBox, 0, SpringLayout.WEST, lazyInitPreferredLanguageValue(parent))
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.VERTICAL_CENTER, comboBox, 0, SpringLayout.VERTICAL_CENTER, lazyInitPreferredThemeLabel(parent))

            parent.add(comboBox)
            preferredThemeValue = comboBox
        }
        return preferredThemeValue!!
    }

    private fun lazyInitPreferredUnitsLabel(parent: JPanel): JLabel {
        if (preferredUnitsLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel("settings.appearance.preferred-units-label", "Preferred Units")
            val anchor = lazyInitPreferredThemeLabel(parent)
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, anchor)
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parent.add(label)
            preferredUnitsLabel = label
        }
        return preferredUnitsLabel!!
    }

    private fun lazyInitPreferredUnitsValue(parent: JPanel): UserPreferenceAwareComboBox<String> {
        if (preferredUnitsValue == null) {
            val currentPreferredUnits = AppProperties.lazyLoadProperties().getPreferredUnits()
            // mapOf keeps insertion order, so Imperial is always listed before Metric. Keys are
            // SupportedUnitSystem setting strings and values are their localized labels.
            val displayTexts: Map<String, String?> = mapOf(
                SupportedUnitSystem.Imperial.setting to getDisplayTextForUnit(SupportedUnitSystem.Imperial.setting),
                SupportedUnitSystem.Metric.setting to getDisplayTextForUnit(SupportedUnitSystem.Metric.setting)
            )

            val comboBox = UserPreferenceAwareComboBox<String>()

            val imageIconSize = Dimension(250, 25)
            comboBox.setPreferredSize(imageIconSize)

            for (setting in displayTexts.keys) {
                val displayText = displayTexts[setting]
                // The !! holds because getDisplayTextForUnit returns a non-null String for each
                // key.
                comboBox.addItem(displayText!!)
                if (setting == currentPreferredUnits) {
                    comboBox.selectedItem = displayText
                }
            }

            comboBox.addActionListener {
                // The map is rebuilt on each event instead of captured once, because the labels
                // change when the language handler refills this box. Matching the selected label
                // against freshly built labels recovers its setting.
                val displayTexts: Map<String, String?> = mapOf(
                    SupportedUnitSystem.Imperial.setting to getDisplayTextForUnit(SupportedUnitSystem.Imperial.setting),
                    SupportedUnitSystem.Metric.setting to getDisplayTextForUnit(SupportedUnitSystem.Metric.setting)
                )
                for (setting in displayTexts.keys) {
                    val displayText = displayTexts[setting]!!
                    if (comboBox.selectedItem == displayText) {
                        AppProperties.lazyLoadProperties().setPreferredUnits(setting)
                        // The message carries the SupportedUnitSystem found from the matched
                        // setting, not the raw string.
                        val supportedUnitSystem = SupportedUnitSystem.getBySetting(setting)
                        PubSubUserDidModifyPreferredUnitsSettingMessage(supportedUnitSystem).sendViaMainHub()
                    }
                }
            }

            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.WEST, comboBox, 0, SpringLayout.WEST, lazyInitPreferredThemeValue(parent))
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.VERTICAL_CENTER, comboBox, 0, SpringLayout.VERTICAL_CENTER, lazyInitPreferredUnitsLabel(parent))

            parent.add(comboBox)
            preferredUnitsValue = comboBox
        }
        return preferredUnitsValue!!
    }

    private fun lazyInitUseHamburgerMenuCheckBox(parent: JPanel): JCheckBox {
        if (useHamburgerMenuCheckBox == null) {
            val checkbox = UIResourceUtil.getUserPreferenceAwareCheckBox("settings.appearance.use-hamburger-menu-checkbox", "Use hamburger menu");

            // The listener only publishes the new checked state; unlike the combo box listeners,
            // it does not write AppProperties.
            checkbox.addActionListener {
                PubSubUserDidModifyUseHamburgerMenuSettingMessage(checkbox.isSelected).sendViaMainHub()
            }

            // The state is set after the listener is added. Calling setSelected from code on a
            // Swing checkbox does not fire action events, so setting it here publishes nothing.
            checkbox.isSelected = AppProperties.lazyLoadProperties().getUseHamburgerMenu()

            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.WEST, checkbox, 0, SpringLayout.WEST, lazyInitPreferredUnitsLabel(parent))
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.NORTH, checkbox, Constants.uISectionTopMargin + 10, SpringLayout.SOUTH, lazyInitPreferredUnitsLabel(parent))
            // Its north edge sits the section top margin plus 10 px below the units label, leaving
            // a larger gap before this group than between the rows above.
            parent.add(checkbox)
            useHamburgerMenuCheckBox = checkbox
        } // if
        return useHamburgerMenuCheckBox!!
    } // lazyInitUseHamburgerMenuCheckBox

    private fun lazyInitUseHamburgerMenuExampleIcon(parent: JPanel): JLabel {
        if (useHamburgerMenuExampleIcon == null) {
            // The example icon sits 10 px right of the checkbox and is centred vertically on it.
            val imageIcon = UserPreferenceAwareLabel("burger-menu.svg")

            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.WEST, imageIcon, 10, SpringLayout.EAST, lazyInitUseHamburgerMenuCheckBox(parent))
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.VERTICAL_CENTER, imageIcon, 0, SpringLayout.VERTICAL_CENTER, lazyInitUseHamburgerMenuCheckBox(parent))
            parent.add(imageIcon)
            useHamburgerMenuExampleIcon = imageIcon
        }
        return useHamburgerMenuExampleIcon!!
    } // lazyInitUseHamburgerMenuExampleIcon

    private fun lazyInitUseHamburgerMenuDescriptionInfoIcon(parent: JPanel): JLabel {
        if (useHamburgerMenuDescriptionInfoIcon == null) {
            val imageIcon = UserPreferenceAwareLabel("info.svg")
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.WEST, imageIcon, Constants.uISectionLeftMargin, SpringLayout.WEST, lazyInitUseHamburgerMenuCheckBox(parent))
            (parent.getLayout() as SpringLayout).putConstraint(SpringLayout.NORTH, imageIcon, 10, SpringLayout.SOUTH, lazyInitUseHamburgerMenuCheckBox(parent))
            // The info icon is indented by the section left margin from the checkbox's west edge
            // and placed 10 px below it. The description text aligns its top with this icon.
            parent.add(imageIcon)
            useHamburgerMenuDescriptionInfoIcon = imageIcon
        }
        return useHamburgerMenuDescriptionInfoIcon!!
    } // lazyInitUseHamburgerMenuDescriptionInfoIcon

    private fun lazyInitUseHamburgerMenuDescriptionLabel(parent: JPanel): JTextArea {
        if (useHamburgerMenuDescriptionLabel == null) {
            val layout = parent.getLayout() as SpringLayout

            val fallbackText = "Recommended for Linux and Windows users.  When enabled, the standard menu will disappear and a hamburger icon will appear in the toolbar."
            val legaleseLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "settings.appearance.use-hamburger-menu-description-label", fallbackText
            )
            // Word-boundary wrapping keeps words whole when the description breaks across lines.
            legaleseLabel.setWrapStyleWord(true)
            val fontName = FontManager.getPreferredFont()
            legaleseLabel.setFont(Font(fontName, Font.PLAIN, 11))
            val infoLabel = lazyInitUseHamburgerMenuDescriptionInfoIcon(parent)
            // West is 10 px past the info icon and east is 10 px inside the panel, so the text
            // area's width follows the panel width. The north constraint lines its top up with the
            // icon's top.
            layout.putConstraint(SpringLayout.WEST, legaleseLabel, 10, SpringLayout.EAST, infoLabel)
            layout.putConstraint(SpringLayout.EAST, legaleseLabel, -10, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, legaleseLabel, 0, SpringLayout.NORTH, infoLabel)
            useHamburgerMenuDescriptionLabel = legaleseLabel
            parent.add(legaleseLabel)
        } // if
        return useHamburgerMenuDescriptionLabel!!
    } // lazyInitUseHamburgerMenuDescriptionLabel

    override fun setValues() {
        // nothing to do here
    }

    override fun setUpSubscriptions() {
        // Called once from init, after all controls exist, so an incoming language message finds
        // the combo boxes already built.
        PubSubHub.add(this)
    }

    /**
     * Returns the union of the parent's topics and this panel's language topic, built in a fresh
     * HashSet so neither source set is changed.
     */
    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        val result = HashSet<PubSubTopic>()
        val toi = super.getTopicsOfInterest()
        result.addAll(toi)
        result.addAll(topicsOfInterest)
        return result
    }

    /**
     * Only the language topic is handled here, and it is reported as handled by returning true.
     * Any other topic goes to SettingsPanel.didReceive.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic

        if (topic == PubSubTopics.userDidModifyPreferredLanguageSetting) {
            handleUserDidModifyPreferredLanguageSetting(message)
            return true
        }
        return super.didReceive(message)
    }

    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        // The message body is not read; the new language comes from LocaleManager. invokeLater
        // runs the refill on the Swing event thread, whatever thread delivered the message.
        SwingUtilities.invokeLater {
            val locale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(locale)

            val currentPreferredUnits = AppProperties.lazyLoadProperties().getPreferredUnits()

            var displayTexts: MutableMap<String, String?> = mutableMapOf(
                SupportedUnitSystem.Imperial.setting to getDisplayTextForUnit(SupportedUnitSystem.Imperial.setting),
                SupportedUnitSystem.Metric.setting to getDisplayTextForUnit(SupportedUnitSystem.Metric.setting)
            )

            // The units box gets the same Imperial-then-Metric order with relabelled items and is
            // reselected from AppProperties. The lazy getter returns the existing box rather than
            // making a new one.
            var comboBox = lazyInitPreferredUnitsValue(this)
            comboBox.removeAllItems()
            for (setting in displayTexts.keys) {
                val displayText = displayTexts[setting]
                comboBox.addItem(displayText!!)
                if (setting == currentPreferredUnits) {
                    comboBox.selectedItem = displayText
                }
            }

            val currentThemeCode = AppProperties.lazyLoadProperties().getPreferredThemeCode()
            // The same variable is reused for theme labels, now a HashMap keyed by theme code with
            // names in languageCode.
            displayTexts = HashMap<String, String?>()
            for (themeCode in ThemeFactory.getSupportedThemeCodes()) {
                displayTexts[themeCode] = getDisplayTextForThemeCode(languageCode, themeCode)
            }

            comboBox = this.lazyInitPreferredThemeValue(this)
            try {
                // Muting actions stops the theme listener from saving or publishing while items
                // are removed and added. The finally block turns actions back on even if a label
                // lookup throws.
                comboBox.setIgnoreActions(true)
                comboBox.removeAllItems()
                for (setting in displayTexts.keys) {
                    val displayText = displayTexts[setting]
                    comboBox.addItem(displayText!!)
                    if (setting == currentThemeCode) {
                        comboBox.selectedItem = displayText
                    }
                }
            } finally {
                comboBox.setIgnoreActions(false)
            }
        }
    }

    private fun getDisplayTextForUnit(setting: String): String {
        // The lookup key is built from the setting; for example, a setting "metric" reads
        // settings.appearance.preferred-units-metric in the preferred locale, with the setting
        // itself passed as the third argument.
        val location = "settings.appearance.preferred-units-$setting"
        val preferredLocale = LocaleManager.getPreferredLocale()
        val value = UIResourceUtil.getLocalizedText(location, preferredLocale, setting)
        return value
    }

    private fun getDisplayTextForThemeCode(languageCode: String?, themeCode: String): String {
        // Linear search over the supported themes; returns "<unknown theme>" when no code matches.
        // languageCode!! throws if a null language is passed.
        val themes = ThemeFactory.getSupportedThemes()
        for (theme in themes) {
            if (theme.getCode() == themeCode) {
                return theme.getName(languageCode!!)
            }
        }
        return "<unknown theme>"
    }

    private fun getThemeCodeForThemeName(languageCode: String?, themeName: String): String {
        // Reverse of getDisplayTextForThemeCode: it returns the code of the first theme whose name
        // in languageCode equals themeName. An empty string means no theme matched, which the
        // theme listener treats as no change.
        val themes = ThemeFactory.getSupportedThemes()
        for (theme in themes) {
            if (theme.getName(languageCode!!) == themeName) {
                return theme.getCode()
            }
        }
        return ""
    }

    companion object {
        /**
         * Topics this class adds on top of SettingsPanel's; getTopicsOfInterest merges them with
         * the parent's set.
         */
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidModifyPreferredLanguageSetting
        )
    }
}
