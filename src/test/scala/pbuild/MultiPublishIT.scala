/*
 * Drives a real sbt launcher against the fixture build and checks what lands in temporary file:
 * repositories. The sbt helper starts one java process per call, handing it the temp root and
 * plugin jar as system properties. The published helper maps a repository name, kind and file name
 * to its expected path. Assertions read only the file system and the captured log.
 */
package pbuild

import java.io.File
import java.nio.file.Files.createTempDirectory
import org.junit.Assert._
import org.junit.Test
import scala.io.Source
import scala.sys.process._

/** Runs the tasks in sbt on the fixture build, with file: repositories in a temp folder. */
class MultiPublishIT {
  val tmp = createTempDirectory("mp").toFile
  def published(nexus: String, kind: String, file: String) =
    new File(tmp, s"$nexus/content/repositories/$kind/org/example/demo_2.12/$file")

  /** Runs the commands in one sbt, with stdin closed; gives its exit code and log. */
  def sbt(env: (String, String)*)(commands: String*) = {
    val log = new StringBuilder
    // ProcessLogger sends both output streams into log, so assertion messages show the whole run.
    val java = Seq("java", "-Dsbt.log.noformat=true", s"-Drepos=$tmp", s"-Dplugin.jar=${sys.props("plugin.jar")}",
      "-jar", sys.props("sbt.launcher"))
    val fixture = new File(getClass.getResource("/fixture").toURI)
    (Process(java ++ commands, fixture, env: _*) ! ProcessLogger(log ++= _ + "\n"), log.toString)
  }

  @Test def publishesByEachRepositorysRules(): Unit = {
    // A command runs only when the one before it passed; the last publishes release 2.0 again.
    val (code, log) = sbt()("multiPublish", "set version := \"1.1-SNAPSHOT\"", "multiPublish", "multiPublish",
      "set publishMavenStyle := false", "set version := \"2.0\"", "multiPublish", "multiPublish")
    for (file <- Seq("jar", "pom")) assertTrue(log, published("A", "releases", "1.0/demo_2.12-1.0." + file).exists)
    // Nothing is written under B here; the log names it as skipped instead.
    assertFalse(new File(tmp, "B").exists)
    assertTrue(log.contains(s"skipped for ${tmp.toURI}B"))
    assertTrue(published("A", "snapshots", "1.1-SNAPSHOT/demo_2.12-1.1-SNAPSHOT.jar").exists)
    // With publishMavenStyle off, release 2.0 gets an Ivy descriptor rather than a pom.
    assertTrue(Source.fromFile(published("A", "releases", "2.0/ivy-2.0.xml")).mkString.contains("<conf name=\"compile\""))
    // Exit code 1 comes from the final multiPublish, which cannot overwrite 2.0.
    assertEquals(1, code)
    assertTrue(log.contains("destination file exists and overwriting is disabled"))
  }

  @Test def signedPublishCarriesSignatures(): Unit = {
    val home = "GNUPGHOME" -> createTempDirectory("gpg").toString
    def gpg(args: String*) = Process("gpg" +: "--batch" +: args, None, home).!
    // An empty passphrase lets batch mode use the key without prompting, and the temporary
    // GNUPGHOME keeps it out of the user's keyring.
    assertEquals(0, gpg("--passphrase", "", "--quick-gen-key", "Test <test@example.org>"))
    val (code, log) = try sbt(home)("set MultiPublish.multiPublish / MultiPublish.isFramework := true", "multiPublishSigned")
      finally Process(Seq("gpgconf", "--kill", "gpg-agent"), None, home).!
    assertEquals(log, 0, code)
    for (nexus <- Seq("A", "B"); file <- Seq("jar", "pom"))
      assertTrue(log, published(nexus, "releases", "1.0/demo_2.12-1.0." + file + ".asc").exists)
    val jar = published("B", "releases", "1.0/demo_2.12-1.0.jar").toString
    assertEquals(0, gpg("--verify", jar + ".asc", jar))
  }
}
