// Stand-in for the backend server, which can't be had here: it serves the API NetworkService calls
// on this machine, each list from {name}.json in the data folder it is given, and forgets a device
// token (from device-tokens.json) when it is deleted.
package com.elrilix.whitelabel.backend

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class BackendStandIn(private val dataDir: File) {

    val deviceTokens: MutableSet<String> = File(dataDir, "device-tokens.json").readText()
            .trim().removePrefix("[").removeSuffix("]").split(",")
            .map { it.trim().trim('"') }.filter { it.isNotEmpty() }.toMutableSet()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.trim('/')
            val file = File(dataDir, "$path.json")
            val (status, body) = when {
                exchange.requestMethod == "DELETE" && path.startsWith("device-tokens/") ->
                    (if (deviceTokens.remove(path.substringAfter('/'))) 204 else 404) to ""
                exchange.requestMethod == "GET" && file.isFile -> 200 to file.readText()
                else -> 404 to ""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    /** Starts serving and gives the address to point the app at. */
    fun start(): String {
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() = server.stop(0)
}
