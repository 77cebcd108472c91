package pbuild

import sbt._

/** sbt 0.13's base for plugins, on sbt 1's AutoPlugin: every project takes the `settings` it overrides. */
abstract class Plugin extends AutoPlugin {
  override def trigger = allRequirements
  lazy val settings: Seq[Setting[_]] = Nil
  override def projectSettings = settings
}
