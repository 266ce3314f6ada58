package pk.brinozo.portal

import android.content.Context

/**
 * Creates the repository the app talks to: the offline stand-in for the portal server.
 */
object PortalRepositoryFactory {
    fun create(context: Context): PortalRepository = MockPortalRepository(context.applicationContext)
}
