/*
 * Downloads a zip archive from the remote server's files area and unpacks it into the local
 * directory configured for the given build. The request's url, build id and file name are first
 * stored in the configuration. Nothing is fetched when the build has no configured path. Each
 * entry is resolved under the build path, checked with isInside and written out, then the entry
 * count is reported as status.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.RequestContext;
import br.com.elnonix.localdock.TextService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Download extends TextService {

    @Override
    public void run( RequestContext ctx ){

        String buildId = ctx.getParameter("build_id");
        String urlBase = ctx.getParameter("url");
        if (urlBase == null) {
            throw new RuntimeException("Parameter url is required!");
        }
        String fileName = ctx.getParameter("file");
        Config cfg = Config.getInstance();
        cfg.setActiveBuild(buildId);
        cfg.setBaseUrl(urlBase);
        cfg.setString("build", fileName);

        String path = cfg.getPath(buildId)+"/";

        if (cfg.getPath(buildId)!=null){

            int count=0;
            try{

                // Drops the last four characters, e.g. a base ending /app loses /app, so the
                // archive comes from base/files/file.
                if (urlBase.endsWith("app")){
                    urlBase = urlBase.substring(0, urlBase.length()-4);
                }
                URL url = new URL(urlBase+"/files/"+fileName);

                ctx.setStatus("Downloading "+fileName+" to "+path);

                try{

                      byte[] buf = new byte[ 1024 ];
                      String entryName;

                      InputStream uis = url.openStream();

                      ZipInputStream zis = new ZipInputStream( uis );

                      ZipEntry ze;

                      while(( ze = zis.getNextEntry() ) != null )
                      {
                          entryName = ze.getName();
                          count++;
                          File newFile = new File( path + entryName);
                          // An entry whose canonical path leaves the build directory, such as a
                          // name containing ../, stops the whole extraction.
                          if (!isInside(new File(path), newFile)) {
                              throw new IOException("Entry outside of build path: " + entryName);
                          }

                          if( !ze.isDirectory() )
                          {
                             // Parent directories are created per file, since entries need not
                             // follow their directory entries.
                             newFile.getParentFile().mkdirs();

                             FileOutputStream fileoutputstream = new FileOutputStream( newFile );


                             int n;

                             // read returns -1 at the end of the current entry, so each loop
                             // copies exactly one entry.
                             while((n = zis.read( buf, 0, buf.length ) ) > -1)
                                fileoutputstream.write( buf, 0, n );

                             fileoutputstream.close();

                          }

                          zis.closeEntry();
                      }

                      zis.close();

                      }
                      catch(Exception e)
                      {
                        ctx.setStatus(e);
                        // Any failure sets the status and aborts the request, so the final count
                        // status is not reached.
                        throw new RuntimeException(e);
                      }

                ctx.pl(url.toString());
                ctx.pl(buildId);
                ctx.pl(path);
            }catch(MalformedURLException ex){
                // A malformed URL is only logged; the status below then reports zero files.
                Logger.getLogger(Download.class.getName()).log(Level.SEVERE, null, ex);
            }

            ctx.setStatus(count+" files from "+fileName+" downloaded to "+path);

        }
    }

    /**
     * Compares canonical paths, which resolve .. segments, and accepts the base itself or anything
     * below it; the trailing separator keeps a sibling such as build2 from matching base build.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

}
