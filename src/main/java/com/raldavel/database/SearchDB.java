package com.raldavel.database;

import com.raldavel.database.impl.DiskDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**Allows query/searching of the database
 */
public class SearchDB {
    /**Decides whether a DB file of a patient matches the search.*/
    public interface Filter{
        public boolean accept(Patient p, DBFile dbf);
    }
    /**Filter that can also decide on a patient alone.*/
    public interface FilterPatient extends Filter{
        public boolean accept(Patient p);        
    }


    /**Searches all of the patients in the given folder (assuming the DiskDatabse format),
     * returning a list of files matching the filter.*/
    public static List<DBFile> searchDB(File pathDB, Filter filter){
        // This repoints the shared database at pathDB. Later getDB() callers see that location,
        // since nothing here restores the previous one.
        Database.getDB().configure(DiskDatabase.createConfig(pathDB));
        List<Patient> alPats = Database.getDB().getListOfPatients();
        ArrayList<DBFile> foundFiles = new ArrayList<DBFile>();

        for(Patient p: alPats){
            List<DBFile> alFiles = p.getFiles();
            for(DBFile dbf: alFiles){
                try{
                    // A null filter accepts every file.
                    if(filter==null || filter.accept(p, dbf))
                        foundFiles.add(dbf);
                } catch(Exception ex){
                    System.out.println("Error checking : "+dbf.getName());
                    ex.printStackTrace();
                }
            }
        }
        return foundFiles;
    }

    /**Walks the given folder recursively, collecting the report and exam files that match the filter.*/
    public static List<DBFile> recursiveSearchFolder(File folder, Filter filter) throws IOException {

        CollectDBFiles collector = new CollectDBFiles(filter);
        // Files that cannot be visited reach SimpleFileVisitor's default visitFileFailed, which
        // rethrows the IOException out of this method.
        Files.walkFileTree(folder.toPath(), collector);
        for(Path errPath : collector.m_lstErrorPaths){
            System.out.println("Error handling: "+errPath.toFile().getAbsolutePath());
        }
        return collector.m_lstPaths;
    }
    private static class CollectDBFiles extends SimpleFileVisitor<Path> {
        List<DBFile> m_lstPaths = new ArrayList<DBFile>();
        List<Path> m_lstErrorPaths = new ArrayList<Path>();
        Filter m_filter;

        CollectDBFiles(Filter filter){
            m_filter = filter;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            // Only .zip files are loaded. Everything else is skipped without counting as an error.
            if(!file.toFile().getName().endsWith(".zip"))
                return FileVisitResult.CONTINUE;

            try{
                DBFile dbf = Database.loadFile(file);
                if(dbf.isReportFile() || dbf.isExamFile()){
                    // No patient is known during a folder walk, so filters receive null for the
                    // patient.
                    if((dbf.isReportFile() || dbf.isExamFile()) && (m_filter==null || m_filter.accept(null,dbf))){
                        m_lstPaths.add(dbf);
                    }
                }
            } catch(Exception ex){
                // A file that fails to load is recorded and reported by recursiveSearchFolder. The
                // walk carries on.
                m_lstErrorPaths.add(file);
                System.out.println("Error reaching: "+file.toFile().getAbsolutePath());
                ex.printStackTrace();
            }


            return FileVisitResult.CONTINUE;

        }
    }

}
