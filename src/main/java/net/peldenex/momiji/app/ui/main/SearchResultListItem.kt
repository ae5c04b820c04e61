/*
 * Renders list rows by building a new child panel for each call, picking the child's type from the
 * value's result type. This object acts as the child's parent. Each child's initUI reads this
 * panel's SpringLayout, colors and preferred width, and adds constraints to that layout. The child
 * panel is returned as the cell component, not this object. Web results split on isCurated, and
 * values of any other type yield a null component.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.Component
import java.awt.Dimension

import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.SpringLayout

import net.peldenex.momiji.app.properties.GeolocationProperties
import net.peldenex.momijicore.models.results.AppSearchResult
import net.peldenex.momijicore.models.results.CallingCardResult
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.models.results.WebResult

/**
 * Inserts a result object into a list item based on the type of result.
 */
class SearchResultListItem: JPanel(), ListCellRenderer<Any> {

    init {
        // Child items copy this width, giving a 400-wide row with their own fixed height.
        this.preferredSize = Dimension(400, 100)
    }

    override fun getListCellRendererComponent(
        list: JList<out Any>?,
        value: Any?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component? {
        // A new layout is set on every call because child items add constraints to it in initUI.
        // Reusing it would keep constraints left over from earlier rows.
        layout = SpringLayout()

        if (isSelected) {
            background = list!!.selectionBackground
            foreground = list.selectionForeground
        } else {
            background = list!!.background
            foreground = list.foreground
        }

        // Every call builds a new panel, so no component is shared between rows or reused across
        // repaints.
        val resultPanel = when (value) {
            is WebResult -> getWebResultPanelFor(this, value)
            is SiteSearchResult -> getSiteSearchResultPanelFor(this, value)
            is AppSearchResult -> getAppSearchResultPanelFor(this, value)
            is LocationResult -> getLocationResultPanelFor(this, value)
            is CallingCardResult -> getCallingCardResultPanelFor(this, value)
            else -> null
        }

        // The child's colors are set again here after initUI has copied this panel's colors. Item
        // classes that override setBackground pass the color on to their inner panels.
        if (isSelected) {
            resultPanel?.background = list.selectionBackground
            resultPanel?.foreground = list.selectionForeground
        } else {
            resultPanel?.background = list.background
            resultPanel?.foreground = list.foreground
        }

        // These properties go on this object, not on the returned panel.
        isEnabled = list.isEnabled
        font = list.font
        isOpaque = true
        return resultPanel
    }

    private fun getSiteSearchResultPanelFor(parent: JComponent, siteSearchResult: SiteSearchResult): JPanel {
        return SiteSearchResultListItem(siteSearchResult).also {
            it.initUI(parent, siteSearchResult)
        }
    }

    private fun getAppSearchResultPanelFor(parent: JComponent, appSearchResult: AppSearchResult): JPanel {
        return AppSearchResultListItem(appSearchResult).also {
            it.initUI(parent, appSearchResult)
        }
    }

    private fun getWebResultPanelFor(parent: JComponent, webResult: WebResult): JPanel {
        // A web result that is not curated is shown as a bookmark item. A curated one is shown as
        // a plain web item.
        return if (!webResult.isCurated) {
            BookmarkResultListItem(webResult).also {
                it.initUI(parent, webResult)
            }
        } else {
            WebResultListItem(webResult).also {
                it.initUI(parent, webResult)
            }
        }
    }

    /**
     * The geolocation singleton is read on each render, so a latitude that becomes available later
     * applies to rows drawn afterwards.
     */
    private fun getLocationResultPanelFor(parent: JComponent, locationResult: LocationResult): JPanel {
        val geolocationProperties = GeolocationProperties.getSingleton()  // Without a latitude the item is built without geolocation properties.
        return if (geolocationProperties.getLatitude() != null) {
            LocationResultListItem(locationResult.license, geolocationProperties).also {
                it.initUI(parent, locationResult)
            }
        } else {
            LocationResultListItem(locationResult.license, null).also {
                it.initUI(parent, locationResult)
            }
        }
    }

    private fun getCallingCardResultPanelFor(parent: JComponent, callingCardResult: CallingCardResult): JPanel {
        return CallingCardResultListItem(callingCardResult).also {
            it.initUI(parent, callingCardResult)
        }
    }
}
