/*
 * Publishes a project's artifacts to each repository in a configured list, one repository at a
 * time. Two tasks, one fed the packaged artifacts and one fed the PGP-signed artifacts, pass the
 * same inputs into publishTask. For each distinct repository, publishTask builds a publish
 * configuration and temporarily registers that repository's resolver with Ivy. It then publishes
 * and restores Ivy's original resolver list. A repository not flagged publishAll is skipped unless
 * the module is marked as framework.
 */
package pbuild

import sbt._
import Keys._
import com.jsuereth.sbtpgp.PgpKeys
import sbt.TupleSyntax._
import sbt.internal.librarymanagement.{IvyActions, IvySbt}
import sbt.librarymanagement.UpdateLogging
import org.apache.ivy.plugins.resolver.DependencyResolver

object MultiPublish extends Plugin {
  lazy val multiPublishSigned = TaskKey[Unit]("multi-publish-signed", "Publish to list of repos")
  lazy val multiPublish = TaskKey[Unit]("multi-publish", "Publish to list of repos")
  lazy val repositoryList = SettingKey[Seq[PublishingRepository]]("repositoryList", "List of repositories to publish to.")
  lazy val isFramework = SettingKey[Boolean]("isFramework", "Is framework part or not")
  
  def publishTask(streams: TaskStreams, 
                  ivyModule: IvySbt#Module, 
                  repositories: Seq[PublishingRepository], 
                  artifacts: Map[Artifact, File], 
                  isSnap: Boolean,
                  isFw: Boolean,
                  publishMavenStyle: Boolean, 
                  ivyFile: File,
                  checksums: Seq[String], 
                  logging: UpdateLogging): Unit = {
    ivyModule.withModule(streams.log) { case (ivy, module, default) =>
      for {
        // distinct uses equality, so a repository listed twice is published to once.
        repo <- repositories.toList.distinct
      } {
        if(!(repo.publishAll || isFw)) {
          streams.log.info(s"Module ${module.getModuleRevisionId} skipped for ${repo.nexus}")
        } else {
          val resolver = repo.resolver(isSnap)
          // Here we publish to the given resolver.
          val updatedConfig = 
            // Snapshots get status "integration" with overwrite on, so republishing a snapshot
            // version replaces earlier files; releases get "release" without overwrite.
            Classpaths.publishConfig(publishMavenStyle, ivyFile.getAbsolutePath, if (isSnap) "integration" else "release", module.getPublicConfigurationsNames.toVector.map(ConfigRef(_)), artifacts.toVector, checksums.toVector, resolverName = resolver.name, logging = logging, overwrite = isSnap)
          streams.log.info(s"Processing resolver $repo")
          import collection.JavaConversions._
          // The resolvers are copied into a list before the temporary one is added, so the finally
          // block can rebuild the settings as they were.
          val originalResolvers = ivy.getSettings.getResolvers.toList.asInstanceOf[List[DependencyResolver]]
          val ivyResolver = ResolverConverter.convert(resolver, ivy.getSettings, streams.log)
          ivy.getSettings.addResolver(ivyResolver)
          // The finally block restores the resolvers even when publishing throws, so one
          // repository's resolver never remains registered for the next one.
          try IvyActions.publish(ivyModule, updatedConfig, streams.log) finally {
            // Here, we make sure we restore the state of the world.
            ivy.getSettings.getResolvers.clear()
            for(resolver <- originalResolvers) {
              ivy.getSettings.addResolver(resolver)
            }
          }
        }
      }
    }
  }
  
  /**
   * Only logs the absolute paths of artifacts whose files are absent; it does not throw or stop
   * publishing.
   */
  private[this] def checkFilesPresent(artifacts: Seq[(org.apache.ivy.core.module.descriptor.Artifact, File)])(implicit log: Logger): Unit = 
    {
      val missing = artifacts.filter( x => !x._2.exists)
      if(missing.nonEmpty)
        log.error("Missing files for publishing:\n\t" + missing.map(_._2.getAbsolutePath).mkString("\n\t"))
    }
  
  /**
   * The tuple's order must match publishTask's parameters; deliver supplies the Ivy file, and
   * packageBin in Compile runs first.
   */
  lazy val multiPublishTask = multiPublish := (
    (streams, ivyModule, repositoryList in multiPublish, packagedArtifacts, 
     isSnapshot, isFramework in multiPublish, publishMavenStyle, deliver, 
     checksums in publish, ivyLoggingLevel)
       map publishTask
       dependsOn (packageBin in Compile)
  ).value
  
   // Same as multiPublish, except signedArtifacts makes the signature files publish alongside the
   // artifacts.
   lazy val multiPublishSignedTask = multiPublishSigned := (
    (streams, ivyModule, repositoryList in multiPublish, PgpKeys.signedArtifacts, 
     isSnapshot, isFramework in multiPublish, publishMavenStyle, deliver, 
     checksums in publish, ivyLoggingLevel)
       map publishTask
       dependsOn (packageBin in Compile)
  ).value
  
  override lazy val settings = Seq(
      multiPublishTask,
      multiPublishSignedTask
  )
}
