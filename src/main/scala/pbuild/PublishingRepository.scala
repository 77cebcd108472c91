package pbuild

import sbt._

/** A Nexus by its base URL; one with publishAll = false takes framework modules only. */
case class PublishingRepository(nexus: String, publishAll: Boolean) {
  def resolver(isSnapshot: Boolean): Resolver = {
    val kind = if (isSnapshot) "snapshots" else "releases"
    s"$nexus $kind" at s"$nexus/content/repositories/$kind"
  }
}
