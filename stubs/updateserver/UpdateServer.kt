// A stand-in, written for this project, for the program's update server. It answers plain HTTP on
// the loopback address only and serves the files of one folder by their paths, nothing else: "/"
// (the reachability page) is the folder's index.html, then momiji/updates/app-manifest.json and
// data-manifest.json, the certificate the manifests name, the <index>.zip.torrent files and the
// index zips under updates/. GET and HEAD are answered; a GET with "Range: bytes=a-b" gets 206
// with Content-Range, as WebDownloader asks for the index zips block by block.
//
// After `mvn -B -DskipTests package`:
//     java -cp "target/classes:target/lib/*" updateserver.UpdateServerKt <folder> <port>
// and start the program with -Dpath10Url=http://127.0.0.1:<port> (see README.md).
package updateserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.util.concurrent.Executors

fun main(args: Array<String>) {
    require(args.size == 2) { "Usage: updateserver.UpdateServerKt <folder> <port>" }
    val server = startUpdateServer(File(args[0]), args[1].toInt())
    println("Serving ${File(args[0]).canonicalPath} on http://${server.address.hostString}:${server.address.port}")
}

/** Starts serving the folder on the loopback address; port 0 takes a free port. */
fun startUpdateServer(folder: File, port: Int): HttpServer {
    val root = folder.canonicalFile
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange -> exchange.use { serve(root, it) } }
    // WebDownloader fetches the blocks of a zip in parallel.
    server.executor = Executors.newFixedThreadPool(8)
    server.start()
    return server
}

private fun serve(root: File, exchange: HttpExchange) {
    val method = exchange.requestMethod
    var file = File(root, exchange.requestURI.path).canonicalFile
    if (file.isDirectory) file = File(file, "index.html")
    val status = when {
        method != "GET" && method != "HEAD" -> 405
        !file.toPath().startsWith(root.toPath()) || !file.isFile -> 404
        else -> 0
    }
    if (status != 0) {
        log(exchange, status)
        exchange.sendResponseHeaders(status, -1)
        return
    }

    val size = file.length()
    var start = 0L
    var end = size - 1
    val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
    if (range != null) {
        start = range.groupValues[1].toLong()
        range.groupValues[2].takeIf { it.isNotEmpty() }?.let { end = minOf(it.toLong(), size - 1) }
        if (start > end) {
            exchange.responseHeaders.set("Content-Range", "bytes */$size")
            log(exchange, 416)
            exchange.sendResponseHeaders(416, -1)
            return
        }
        exchange.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
    }
    val length = end - start + 1
    val code = if (range != null) 206 else 200
    exchange.responseHeaders.set("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
    exchange.responseHeaders.set("Accept-Ranges", "bytes")
    log(exchange, code)
    if (method == "HEAD") {
        exchange.responseHeaders.set("Content-Length", length.toString())
        exchange.sendResponseHeaders(code, -1)
        return
    }
    // A length of 0 would mean a chunked body to HttpServer; -1 sends an empty one.
    exchange.sendResponseHeaders(code, if (length > 0) length else -1)
    RandomAccessFile(file, "r").use { input ->
        input.seek(start)
        val buffer = ByteArray(64 * 1024)
        var left = length
        while (left > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (read < 0) break
            exchange.responseBody.write(buffer, 0, read)
            left -= read
        }
    }
}

private fun log(exchange: HttpExchange, status: Int) {
    println("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Range") ?: ""} -> $status")
}
