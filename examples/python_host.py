"""Plays the Python host: loads the built code with JPype and calls each *Python entry point on one
patient folder and its exam zips, printing what each call returns.

    /usr/bin/python3 examples/python_host.py PATIENT_FOLDER EXAM.zip [EXAM.zip ...]

The class path root (holding classes/ and lib/) is $RALDAVEL_BUILD, by default target/ of this
repo. The code keeps its settings and logs in the working directory on Linux, so this runs in a
new temporary folder, which also receives the PDF, the CSVs, cache.dat and the backup.
"""
import os, sqlite3, sys, tempfile, threading
import jpype, jpype.imports

patient, exams = os.path.abspath(sys.argv[1]), [os.path.abspath(e) for e in sys.argv[2:]]
build = os.path.abspath(os.environ.get("RALDAVEL_BUILD", os.path.join(os.path.dirname(__file__), "..", "target")))
os.chdir(tempfile.mkdtemp(prefix="python_host_"))
print("working folder:", os.getcwd())
# Debian's python3-jpype finds its own support jar only on the class path.
jpype.startJVM(classpath=["/usr/share/java/org.jpype.jar", os.path.join(build, "classes"), os.path.join(build, "lib", "*")])
from org.apache.log4j import Level, Logger
Logger.getLogger("org.apache").setLevel(Level.INFO)  # else the PDF library's debug lines bury the results
from com.raldavel.analysis import CSVCreatorPython, CSVExportOptions
from com.raldavel.analysis.csv import CSVPyImplementation
from com.raldavel.database.backup import BackupPython
from com.raldavel.gui.report import PDFImageProcessorPython
from com.raldavel.reporting import ReportCreatorPython as R
from com.raldavel.util.math import ExtremaPython


@jpype.JImplements("com.raldavel.analysis.CSVListener", "com.raldavel.database.backup.BackupProgressListener")
class Listener:
    """Hands each call on to `to` (a CSVPyImplementation) or, without it, prints it; flags done."""
    def __init__(self, to=None): self.to, self.done = to, threading.Event()
    def tell(self, name, arg): getattr(self.to, name)(arg) if self.to else print("  listener", name, arg)
    @jpype.JOverride
    def setProgress(self, p): self.tell("setProgress", p)
    @jpype.JOverride
    def displayError(self, msg): self.tell("displayError", msg)
    @jpype.JOverride
    def setDone(self, done): self.tell("setDone", done); self.done.set()


R.initAnalysis(os.path.dirname(patient), os.getcwd(), "example")
R.setReportHeaderString("Example host")
print("report types:", [f"{t}={n}" for t, n in R.getAvailableReportTypes()])
for exam in exams:
    print("analyzeFile:", repr(str(R.analyzeFile(exam, True))))
pdf = os.path.abspath("report.pdf")
print("generateReport:", repr(str(R.generateReport(exams, pdf, patient, False, "letter", "ISO"))), os.path.getsize(pdf))

print("exportSingleFile:", CSVCreatorPython.exportSingleFile(exams[0], os.path.abspath("one.csv"), False, "ISO"),
      len(open("one.csv").readlines()), "lines")
csv = Listener(CSVPyImplementation())
creator = CSVCreatorPython([[patient, e] for e in exams], CSVExportOptions(False, False, os.path.abspath("all.csv")), csv)
creator.generateCSV(False, "ISO")
csv.done.wait(600)
print("generateCSV:", creator.getTotalFiles(), "files,", len(open("all.csv").readlines()), "lines")

with sqlite3.connect("cache.dat") as db:
    db.execute("CREATE TABLE backup (location TEXT)")
    db.executemany("INSERT INTO backup VALUES (?)", [(p,) for p in [exams[0], patient]])
os.mkdir("backup")
print("verifyBackupPermissions:", repr(str(BackupPython.verifyBackupPermissions(os.path.abspath("backup")))))
backup = Listener()
BackupPython(os.path.abspath("cache.dat"), os.path.abspath("backup"), backup).processBackup()
backup.done.wait(600)
print("backup:", sorted(os.path.relpath(os.path.join(d, f), "backup") for d, _, fs in os.walk("backup") for f in fs))

image = PDFImageProcessorPython()
image.setFile(pdf)
print("getImageTempFilePath:", image.getImageTempFilePath(), "errors:", repr(str(image.checkForErrors())))

extrema = ExtremaPython([0.0, 2.0, 1.0, 3.0, 3.0, 3.0, -1.0, 0.5, 0.0])
print("maxima:", list(extrema.getMaxIndexes()), list(extrema.getMaxValues()),
      "minima:", list(extrema.getMinIndexes()), list(extrema.getMinValues()))
