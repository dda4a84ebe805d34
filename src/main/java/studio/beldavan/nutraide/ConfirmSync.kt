package studio.beldavan.nutraide

import mobile.Replica

/** Asks the replica to sync and returns its result. */
internal suspend fun confirmed(remote: Replica): Boolean = remote.sync()
