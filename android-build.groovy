// Run by the pom at initialize, in place of the Android build tools these machines lack: puts each
// AAR's classes on the class path, merges the library manifest into the app's, and builds the
// resource package and the R classes with Debian's aapt. Robolectric is pointed at the result.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

def base = project.basedir
def target = new File(project.build.directory)
def aarDir = new File(target, 'aar')
def jarHandler = session.container.lookup(org.apache.maven.artifact.handler.ArtifactHandler, 'jar')
def resDirs = []
def packages = [] as Set
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
  def name = "${aar.groupId}-${aar.artifactId}-${aar.version}"
  def jar = new File(aarDir, name + '.jar')
  def res = new File(aarDir, name + '/res')
  def zip = new ZipFile(aar.file)
  if (!jar.exists()) {
    aarDir.mkdirs()
    def seen = [] as Set
    new ZipOutputStream(new FileOutputStream(jar)).withCloseable { out ->
      zip.entries().findAll { it.name == 'classes.jar' || it.name ==~ /libs\/[^\/]+\.jar/ }.each { entry ->
        def nested = new ZipInputStream(zip.getInputStream(entry))
        for (def e = nested.nextEntry; e != null; e = nested.nextEntry) {
          if (!e.directory && seen.add(e.name)) {
            out.putNextEntry(new ZipEntry(e.name))
            out << nested
            out.closeEntry()
          }
        }
      }
    }
    zip.entries().findAll { !it.directory && it.name.startsWith('res/') }.each { entry ->
      def file = new File(aarDir, name + '/' + entry.name)
      file.parentFile.mkdirs()
      file.bytes = zip.getInputStream(entry).bytes
      // aapt v1 reads neither <id name> nor the API 31 attribute android:lStar.
      if (entry.name.startsWith('res/values')) {
        file.text = file.getText('UTF-8').replace('<id name=', '<item type="id" name=')
            .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
      }
    }
  }
  if (res.exists()) {
    resDirs << res
    packages << (zip.getInputStream(zip.getEntry('AndroidManifest.xml')).text =~ /package="([^"]+)"/)[0][1]
  }
  zip.close()
  aar.file = jar
  aar.artifactHandler = jarHandler
}

def app = new File(base, 'src/main/AndroidManifest.xml').text
def lib = new File(base, 'src/main/trackplayer/AndroidManifest.xml').text
def manifest = new File(target, 'AndroidManifest.xml')
manifest.text = app
    .replace('<application', lib.findAll(/<uses-permission[^>]*>/).join('\n  ') + '\n  <application')
    .replace('</application>', (lib =~ /(?s)<application>(.*)<\/application>/)[0][1] + '</application>')

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def resourceApk = new File(target, 'offlineplayer.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
    '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
    '--custom-package', 'com.norrivo.trackplayer', '-S', new File(base, 'src/main/res').path] +
    resDirs.collectMany { ['-S', it.path] } +
    ['--extra-packages', packages.join(':'), '-J', rDir.path, '-F', resourceApk.path]
def process = command.execute()
process.waitForProcessOutput(System.out, System.err)
if (process.exitValue() != 0) throw new IllegalStateException('aapt failed')
// androidx.core's bytecode reads the field that its dropped android:lStar would have made.
def coreR = new File(rDir, 'androidx/core/R.java')
coreR.text = coreR.text.replaceAll(/(public static int ColorStateListItem_lStar\s*=\s*(\w+);)/,
    '$1 public static int ColorStateListItem_android_lStar = $2;')

project.addCompileSourceRoot(rDir.path)
project.addTestCompileSourceRoot(new File(base, 'stubs').path)
project.addTestCompileSourceRoot(new File(base, 'example').path)
def testConfig = new File(target, 'test-classes/com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${resourceApk.path}\n" +
    "android_custom_package=com.norrivo.trackplayer\n"
