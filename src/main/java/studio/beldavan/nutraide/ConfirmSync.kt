package studio.beldavan.nutraide

import mobile.Replica

/** Asks the replica to sync and returns its result. */
private suspend fun confirmSync(remote: Replica): Boolean = remote.sync()
