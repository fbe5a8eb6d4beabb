package biz.fenmedex.client.data

import java.io.IOException

/** Нет связи. */
class OfflineException(cause: Throwable) : IOException("offline", cause)
