package net.peldenex.webdownloader.models

enum class WebDownloadFailureRecourse(val id: Int){
    AcceptFailure(0),
    TryAlternativeIfAvailable(1)
}
