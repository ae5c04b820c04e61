/*
 * Lists the reasons a download strategy can fail, each paired with a fixed integer id, from
 * general outcomes to local, network and HTTP conditions.
 */
package net.peldenex.webdownloader.models

enum class WebDownloadStrategyFailureReason(val id: Int) {
    None(0),
    UnhandledReason(1),
    InsurmountableFailure(2),
    NonExistentLocalPath(10),
    InsufficientLocalStorage(11),
    InsufficientLocalWritePermission(12),
    NotConnectedToNetwork(13),
    InvalidSSLCertificate(14),
    TooManyRequests(15),
    Redirected(16),
    Unauthorized(17),
    NotAcceptable(18),
    Forbidden(19),
    NotFound(20),
    MethodNotAllowed(21),
    RangeRequestsNotSupported(22),
    RangeNotSatisfiable(23),
    RequestTimeout(24)
}
