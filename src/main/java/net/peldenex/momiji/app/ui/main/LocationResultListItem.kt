package net.peldenex.momiji.app.ui.main

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SpringLayout
import net.peldenex.contentlicense.models.License
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.models.SupportedUnitSystem
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.properties.GeolocationProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.custom.ResultListItemTagView
import net.peldenex.momiji.app.ui.custom.RoundedBorder
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.TextUtils as UITextUtils
import net.peldenex.momijicore.extra.Constants as CoreConstants
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.LatLongUtils
import net.peldenex.momijicore.utils.TextUtils

/**
 * An individual list item for a given LocationResult. Displays
 * information like its title, distance in km or mi, etc.
 *
 * @property license The License for displaying attribution.
 * @property geolocationProperties Optional GeolocationProperties
 * to display additional information.
 */
class LocationResultListItem(private var license: License, private val geolocationProperties: GeolocationProperties?) : JPanel() {

    /** Reference to the original result, used when initializing
     * the language badges. */
    private var locationResult: LocationResult? = null

    /** Components to be lazy-initialized. */
    private var innerPanel: JPanel? = null
    private var locationIcon: JLabel? = null
    private var titleLabel: JLabel? = null
    private var distanceLabel: JLabel? = null
    private var coordinatesLabel: JLabel? = null
    private var tagsPanel: JPanel? = null
    private var legalIcon: JLabel? = null
    private var englishBadge: JLabel? = null
    private var japaneseBadge: JLabel? = null

    /* Adjust the colors of component subparts anytime the base list
    * item background is set. */
    override fun setBackground(bg: Color?) {
        super.setBackground(bg)
        // innerPanel is null until initUI has run. Here the safe call skips the inner panel
        // update.
        innerPanel?.background = bg
        updateTagColors(bg, foreground)
    }

    /* Helper for circumstances where the tag panel colors need to be
    * updated (i.e. background color changes). Tags use inverted colors. */
    private fun updateTagColors(bg: Color?, fg: Color?) {
        // setBackground is called during JPanel construction, before any subparts exist, so both
        // this helper and innerPanel must tolerate null.
        if(tagsPanel == null) {
            return
        }
        for(component in tagsPanel!!.components) {
            if(component is ResultListItemTagView) {
                // Tags are drawn inverted: the tag text takes the item background and the tag fill
                // takes the item foreground. Swapping these would make tags blend into the row.
                component.foreground = bg
                component.background = fg
            }
        }
    }

    /**
     * Assemble the item's components for the given result.
     *
     * @param parent The component that should act as a layout
     * sibling and containing component for this item.
     * @param locationResult The result for which to assemble data.
     */
    fun initUI(parent: JComponent, locationResult: LocationResult) {
        /* Store references to parent layout and result. */
        val parentLayout = parent.layout as SpringLayout
        // Kept because the badge builders read the title keys from this field, not from a
        // parameter. It must be set before they run, or they see null and add no badges.
        this.locationResult = locationResult
        /* Set preferred size to be full width and fixed height. */
        preferredSize = Dimension(parent.preferredSize.width, 100)
        layout = SpringLayout()
        /* Copy down the parent's background and foreground colors. */
        background = parent.background
        foreground = parent.foreground
        /* Just fill the parent container. */
        parentLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, parent)
        parentLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
        parentLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)
        /* Create an inner panel with small padding (5pt). */
        val panel = lazyInitInnerPanel(this)
        /* Initialize icon, title, subtitle. */
        lazyIniLocationIcon(panel)
        initTitleLabel(panel, locationResult)
        lazyInitDistanceLabel(panel, locationResult)
        initCoordinatesLabel(panel, locationResult)
        lazyInitTagsPanel(panel, locationResult)
        lazyIniLegalIcon(panel)
        // Order matters for anchoring. The English badge pins to the Japanese badge when one
        // exists, and by now the tags panel has already forced both badges and the legal icon into
        // existence. These calls then just return the cached labels.
        lazyInitEnglishBadge(panel)
        lazyInitJapaneseBadge(panel)
    }

    /**
     * Create and style the JPanel, which will hold all the
     * mini-components for this item.
     *
     * @param parent The parent component to house this.
     * @return Fully configured JPanel.
     */
    private fun lazyInitInnerPanel(parent: JPanel) : JPanel {
        /* Nothing to do if it's already been created. */
        if(innerPanel == null) {
            val panel = JPanel()
            /* Initially set some reasonable starting size. Will be further
            * defined by the parent SpringLayout. */
            panel.preferredSize = Dimension(parent.preferredSize.width, 100)
            panel.layout = SpringLayout()
            /* Set background and foreground colors from parent. */
            panel.background = parent.background
            panel.foreground = parent.foreground
            /* Select the parent's spring layout to initialize some
            * anchor constraints. */
            val parentLayout = parent.layout as SpringLayout
            /* Arrange the panel in the middle, with small padding on
            * each side. */
            parentLayout.putConstraint(SpringLayout.WEST, panel, 5, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, panel, -5, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, panel, 5, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, panel, -5, SpringLayout.SOUTH, parent)
            /* Add a small visual border around the list item. */
            panel.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            /* Connect the spring layout and add. */
            parent.add(panel)
            /* Set reference. */
            innerPanel = panel;
        }
        return innerPanel!!
    }

    /**
     * Fetch the icon label (for now, just a location map marker)
     * for the element in the inner item.
     *
     * @param parent The given parent container.
     * @return A configured JLabel containing an approriate icon
     * for the result element.
     */
    private fun lazyIniLocationIcon(parent: JPanel) : JLabel {
        if(locationIcon == null) {
            // The icon is tinted with this item's foreground, which initUI has already copied from
            // the parent before this point.
            val svgIcon = UIResourceUtil.getSvgIcon("location.svg", 20, 20, foreground)
            val panel = JLabel(svgIcon)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, panel, 5, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, panel, 5, SpringLayout.NORTH, parent)
            parent.add(panel)
            locationIcon = panel;
        }
        return locationIcon!!
    }

    /**
     * Initialize and fill the title label. Vertically center it
     * with the location icon.
     *
     * @param parent The parent component containing this label.
     * @param locationResult The result to read the title for.
     * @return The completed component reference that can be
     * further modified/updated if necessary.
     */
    private fun initTitleLabel(parent: JPanel, locationResult: LocationResult) : JLabel {
        if(titleLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            /* Create title label with preferred size that's capped to the
       * length of the parent container. */
            val panel = JLabel()
            panel.preferredSize = Dimension(parent.preferredSize.width, 20)
            panel.foreground = parent.foreground
            /* Pin the title's left to the icon's right with slight
       * padding. Pin the title's right to the distance label's left
       * with padding. Pin the title's vertical center to the icon's
       * vertical center. */
            val anchor = lazyIniLocationIcon(parent)
            // The distance label is created first because the title's right edge pins to its left
            // edge. Both lazy builders cache their result, so calling this again from initUI is
            // harmless.
            val distanceAnchor = lazyInitDistanceLabel(parent, locationResult)
            parentLayout.putConstraint(SpringLayout.WEST, panel, 10, SpringLayout.EAST, anchor)
            // The return type is non-null, so this branch always runs and the else branch is never
            // taken.
            if(distanceAnchor != null) {
                parentLayout.putConstraint(SpringLayout.EAST, panel, -10, SpringLayout.WEST, distanceAnchor)
            } else {
                parentLayout.putConstraint(SpringLayout.EAST, panel, -10, SpringLayout.EAST, parent)
            }
            // The title centers on the 20x20 icon rather than pinning to the top, so the text
            // lines up with the marker whatever the font height.
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, panel, 0, SpringLayout.VERTICAL_CENTER, anchor)
            /* Set fixed dimensions (but size to fit text). */
            val familyName = FontManager.getPreferredFont()
            val fontSize = 16
            panel.font = Font(familyName, Font.BOLD, fontSize);
            /* Select the fitting title string. */
            val locale = LocaleManager.getPreferredLocale()
            val code = EnvironmentUtils.getClosestSupportedLanguage(locale)
            // The title is picked from the result's titles map using the language closest to the
            // preferred locale.
            panel.text = TextUtils.getPreferredText(locationResult.titles, code)
            parent.add(panel)
            titleLabel = panel;
        }
        return titleLabel!!
    }

    /**
     * Create and initialize the text associated with approximate
     * distance (similar to initTitleLabel, but smaller text size
     * and unit).
     *
     * Done separately since the title's right edge is anchored
     * to the distance label.
     *
     * @param parent The parent panel to use.
     * @param locationResult The result instance to pull data from.
     * @return The initialized label for this distance item.
     */
    private fun lazyInitDistanceLabel(parent: JPanel, locationResult: LocationResult) : JLabel {
        if(distanceLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            /* Create distance label. */
            val label = JLabel()
            label.foreground = parent.foreground
            // This only places text relative to an icon. The label has no icon, so the right edge
            // is fixed by the EAST constraint.
            label.horizontalTextPosition = JLabel.RIGHT
            /* Pin the distance text's right to the parent's right. Pin the top
   * to the parent's top with padding. */
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.NORTH, parent)
            /* Localized symbol denoting approximation of distance. */
            val locale = LocaleManager.getPreferredLocale()
            val approxSymbol = UIResourceUtil.getLocalizedText("results.location.distance-approx", locale, "~")
            /* Determine if both geolocation properties are set. */
            var kmDistance: Double? = null
            val currentLatitude = geolocationProperties?.getLatitude()
            val currentLongitude = geolocationProperties?.getLongitude()
            if(currentLatitude != null && currentLongitude != null) {
                /* Compute the approx. distance between the lat/longs. */
                val metersDistance = LatLongUtils.getDistanceBetween(currentLatitude, currentLongitude, locationResult.latitude, locationResult.longitude)
                // For example, a getDistanceBetween result of 12345.0 gives 12.345 km.
                kmDistance = metersDistance / 1000.0 // Convert base meters to km.
            }
            /* Prepare to perform optional unit conversion. */
            var unitSymbol: String? = null
            val appProperties = AppProperties.lazyLoadProperties()
            // The unit check must also require a distance. Without geolocation properties, neither
            // branch runs and the label is added with empty text, but it still anchors the title.
            if(appProperties.preferredUnits == SupportedUnitSystem.Imperial.setting && kmDistance != null) {
                /* Convert to miles and fetch miles symbol. */
                unitSymbol = UIResourceUtil.getLocalizedText("results.location.distance-unit-imperial", locale, "mi")
                // For example, 10 km multiplied by Constants.milesInOneKilometer gives the mile
                // figure, which is then formatted to 2 decimals with the symbol appended directly
                // after it.
                val miDistance = kmDistance * Constants.milesInOneKilometer
                /* Format and update the label text. */
                val text = "$approxSymbol ${AppProperties.format(miDistance, 2)}$unitSymbol"
                label.text = text;
            } else if(kmDistance != null) {
                /* Fetch kilometers symbol. */
                unitSymbol = UIResourceUtil.getLocalizedText("results.location.distance-unit-metric",locale, "km")
                /* Format and update the label text */
                val text = "$approxSymbol ${AppProperties.format(kmDistance, 2)}${unitSymbol}"
                label.text = text
            }
            parent.add(label)
            distanceLabel = label;
        }
        return distanceLabel!!
    }

    /**
     * Initialize and fill the coordinates label. Pin its top
     * a custom margin to the bottom of the title and to the
     * left edge of the title.
     *
     * @param parent The parent component containing this label.
     * @param locationResult The result to read the coordinates from.
     * @return The completed component reference that can be
     * further modified/updated if necessary.
     */
    private fun initCoordinatesLabel(parent: JPanel, locationResult: LocationResult) : JLabel {
        if(coordinatesLabel == null) {
            val parentLayout = parent.layout as SpringLayout
      /* Create coordinates label with preferred size that's capped to the
       * length of the parent container. */
            val panel = JLabel()
            panel.preferredSize = Dimension(parent.preferredSize.width, 20)
            panel.foreground = parent.foreground
      /* Pin the coordinates' left to the title's left. Pin the top
       * below the title with padding. Pin the right to the parent's
       * right with padding. */
            val anchor = initTitleLabel(parent, locationResult)
            parentLayout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, panel, 8, SpringLayout.SOUTH, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, panel, -10, SpringLayout.EAST, parent)
            /* Set some smaller fixed font dimensions (but size to fit text). */
            val familyName = FontManager.getPreferredFont()
            val fontSize = 13
            panel.font = Font(familyName, Font.PLAIN, fontSize);
      /* Format the coordinates. */
            panel.text = "${AppProperties.format(locationResult.latitude, 7)}, ${AppProperties.format(locationResult.longitude, 7)}"
            parent.add(panel)
            coordinatesLabel = panel;
        }
        return coordinatesLabel!!
    }

    /**
     * Lay out an arrangement of tags below the coordinates
     * label.
     *
     * @param parent The parent panel that contains the other
     * subparts as well.
     * @param locationResult The result to pull and read from.
     * @return Optional JPanel containing the row of tags. Will
     * be null if there are no tags contained in locationResult.
     */
    private fun lazyInitTagsPanel(parent: JPanel, locationResult: LocationResult) : JPanel? {
        // A result with no tags gets no panel at all. tagsPanel stays null, and updateTagColors
        // then does nothing.
        if(locationResult.tags.isEmpty()) return null;
        /* Avoid duplicate creation. */
        if(tagsPanel == null) {
            val panel = JPanel()
            panel.background = parent.background
            panel.foreground = parent.foreground
            panel.isOpaque = false
            val flow = FlowLayout(FlowLayout.LEFT)
            panel.layout = flow
            // The width cap comes from Constants.infoPanelWidth, not from this item's width.
            panel.maximumSize = Dimension(Constants.infoPanelWidth, 50)
            /* Remove any border margin around the panel. */
            panel.border = BorderFactory.createEmptyBorder(0,0,0,0)
            /* Pin tags panel to left edge of coordinates. */
            val url = initCoordinatesLabel(parent, locationResult)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, url)
            parentLayout.putConstraint(SpringLayout.NORTH, panel, 8, SpringLayout.SOUTH, url)
            /* Determine just how far right the tags can expand before stomping
            * something to the right. This tries to resolve ambiguity of currently
            * active components. */
            val leftComponent = getLeftmostElementInLowerRight(parent)
            if(leftComponent != null) {
                // The tags row stops 10 short of the leftmost lower-right element, so a long tag
                // list wraps or clips instead of running under the badges.
                parentLayout.putConstraint(SpringLayout.EAST, panel, -10, SpringLayout.WEST, leftComponent);
            } else {
                parentLayout.putConstraint(SpringLayout.EAST, panel, -10, SpringLayout.EAST, parent);
            }
            /* Add each element, re-inheriting base attributes from parent. */
            for(tag: String in locationResult.tags) {
                val view = ResultListItemTagView()
                /* Invert theme colors. */
                view.foreground = parent.background
                view.background = parent.foreground
                view.text = tag
                view.isEnabled = true
                panel.add(view)
            }
            parent.add(panel)
            tagsPanel = panel
        }
        return tagsPanel!!
    }

    /**
     * Show the legal icon along with the license's shorthand text.
     *
     * @param parent The component to position the icon in.
     * @return Fully-configured legal-icon component.
     */
    private fun lazyIniLegalIcon(parent: JPanel): JLabel {
        if(legalIcon == null) {
            val size = 15
            // This is tinted with the item's foreground, while the text color is taken from the
            // inner panel.
            val svgIcon = UIResourceUtil.getSvgIcon("legal.svg", size, size, foreground)
            val panel = JLabel(svgIcon)
            panel.text = license.shorthandText
            panel.isFocusable = false;
            panel.isOpaque = false
            panel.foreground = parent.foreground
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, panel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, panel, -10, SpringLayout.SOUTH, parent)
            parent.add(panel)
            legalIcon = panel
        }
        return legalIcon!!
    }

    /**
     * When there's an English title available, automatically show
     * a badge indicating such to the right of the event element.
     *
     * @param parent The parent panel to evaluate, add, and modify.
     * @return The English badge, or null if there's no English title.
     */
    private fun lazyInitEnglishBadge(parent: JPanel) : JLabel? {
        /* Return null if there's no English title. */
        if(locationResult?.titles?.containsKey(CoreConstants.languageEnglish) != true)  {
            return null
        }
        /* Initialize automatically. */
        if(englishBadge == null)  {
            /* Read preferred language. */
            val locale = LocaleManager.getPreferredLocale()
            val code = EnvironmentUtils.getClosestSupportedLanguage(locale)
            val parentLayout = parent.layout as SpringLayout;
            /* Create inner component that will be padded a little for
            * the marker. */
            val label = JLabel()
            /* Add rounded border. */
            label.border = RoundedBorder(parent.foreground, 10)
            label.minimumSize = Dimension(30, 25)
            label.preferredSize = Dimension(30, 25)
            /* Create an abbreviation mark. */
            label.text = UITextUtils.getLanguageShorthand(CoreConstants.languageEnglish, code);
            label.foreground = parent.foreground
            label.horizontalAlignment = JLabel.CENTER
            /* Use the Japanese badge as the anchor, or the legal icon if there's
            * no Japanese badge. */
            val anchor = lazyInitJapaneseBadge(parent) ?: lazyIniLegalIcon(parent)
            if(anchor != null) {
                /* Pin the marker's east to the anchor's west and align the markers
                * vertically. */
                parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
                parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, anchor)
            } else {
                /* Anchor directly to the parent's lower right corner. */
                parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.EAST, parent)
                parentLayout.putConstraint(SpringLayout.SOUTH, label, -10, SpringLayout.SOUTH, parent)
            }
            /* Use a slightly small sized font. */
            val familyName = FontManager.getPreferredFont();
            val fontSize = 11 // Slightly smaller.
            label.font = Font(familyName, Font.PLAIN, fontSize);
            parent.add(label)
            /* Assign to property. */
            englishBadge = label
        }
        return englishBadge
    }

    /**
     * When there's a Japanese title available, automatically show
     * a badge indicating such to the right of the event element.
     *
     * @param parent The parent panel to evaluate, add, and modify.
     * @return The Japanese badge, or null if there's no Japanese title.
     */
    private fun lazyInitJapaneseBadge(parent: JPanel) : JLabel? {
        /* Return null if there's no Japanese title. */
        if(locationResult?.titles?.containsKey(CoreConstants.languageJapanese) != true)  {
            return null
        }
        /* Initialize automatically. */
        if(japaneseBadge == null)  {
            /* Read preferred language. */
            val locale = LocaleManager.getPreferredLocale()
            val code = EnvironmentUtils.getClosestSupportedLanguage(locale)
            val parentLayout = parent.layout as SpringLayout;
            /* Create inner component that will be padded a little for
             * the marker. */
            val label = JLabel()
            /* Add rounded border. */
            label.border = RoundedBorder(parent.foreground, 10)
            label.minimumSize = Dimension(30, 25)
            label.preferredSize = Dimension(30, 25)
            /* Create an abbreviation mark. */
            label.text = UITextUtils.getLanguageShorthand(CoreConstants.languageJapanese, code);
            label.horizontalAlignment = JLabel.CENTER
            label.foreground = parent.foreground
            /* Use the legal icon as the anchor, or the parent if legal icon is
             * null (not usually possible). */
            val anchor = lazyIniLegalIcon(parent)
            if(anchor != null) {
                /* Pin the marker's east to the anchor's west and align the markers
                 * vertically. */
                parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
                parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, anchor)
            } else {
                /* Anchor directly to the parent's lower right corner. */
                parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.EAST, parent)
                parentLayout.putConstraint(SpringLayout.SOUTH, label, -10, SpringLayout.SOUTH, parent)
            }
            /* Use a slightly small sized font. */
            val familyName = FontManager.getPreferredFont();
            val fontSize = 11 // Slightly smaller.
            label.font = Font(familyName, Font.PLAIN, fontSize);
            parent.add(label)
            /* Assign to property. */
            japaneseBadge = label
        }
        return japaneseBadge
    }

    /**
     * Search through the small possible set of language markers, determining
     * the leftmost element that's currently visible in the lower right corner.
     *
     * @param parent The parent component that adds and manages the components,
     * and thus can be scanned and updated.
     * @return Optional component that's visible in the lower right corner of
     * the parent component: the English badge, the Japanese badge, or the
     * legal icon, in that order of preference.
     */
    private fun getLeftmostElementInLowerRight(parent: JPanel) : Component? {
        /* Define anchors in order of hierarchy as needed. */
        var leftComponent: Component? = null
        /* Force lazy creation. */
        leftComponent = lazyInitEnglishBadge(parent) ?: lazyInitJapaneseBadge(parent) ?: lazyIniLegalIcon(parent);
        return leftComponent
    }
}
