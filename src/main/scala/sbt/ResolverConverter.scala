package sbt

import org.apache.ivy.core.settings.IvySettings
import org.apache.ivy.plugins.resolver.DependencyResolver
import sbt.internal.librarymanagement.ConvertResolver
import sbt.librarymanagement.ivy.UpdateOptions

/** An sbt Resolver as an Ivy one, through sbt's own ConvertResolver (private[sbt], hence this package). */
object ResolverConverter {
  def convert(resolver: Resolver, settings: IvySettings, log: Logger): DependencyResolver =
    ConvertResolver(resolver, settings, UpdateOptions(), log)
}
