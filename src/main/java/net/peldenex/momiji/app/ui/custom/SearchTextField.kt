/*
 * A plain text field carrying a mutable handlesDocumentEvents flag, true by default.
 */
package net.peldenex.momiji.app.ui.custom

import javax.swing.JTextField

class SearchTextField: JTextField(){
    var handlesDocumentEvents: Boolean = true

}
