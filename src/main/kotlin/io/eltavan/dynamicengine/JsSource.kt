package io.eltavan.dynamicengine

import io.eltavan.dynamicengine.internal.ENGINE_JS
import kmpcommon.log.Logger
import kmphttp.KmpHttpClient
import kotlinx.coroutines.CoroutineDispatcher
import okio.FileSystem
import okio.Path

/**
 * Factory returning a [JsSourceProvider] for the `player` resource,
 * using the bundled [ENGINE_JS] as its embed.
 */
public fun playerJsSource(
    client: KmpHttpClient,
    config: JsConfigProvider,
    publicKey: String,
    fileSystem: FileSystem,
    directory: Path,
    now: () -> Long,
    logger: Logger?,
    ioDispatcher: CoroutineDispatcher,
): JsSourceProvider =
    DefaultJsSourceProvider(
        client = client,
        config = config,
        name = "player",
        publicKey = publicKey,
        embedVersion = 155L,
        embedSource = { ENGINE_JS },
        fileSystem = fileSystem,
        directory = directory,
        now = now,
        logger = logger,
        ioDispatcher = ioDispatcher,
    )
