/*
 * Carries the URL of the site search donation page the user chose to open.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToOpenSiteSearchDonationPageMessage(val url: String) :
    PubSubBaseMessage(PubSubTopics.userDidElectToOpenSiteSearchDonationPage)
