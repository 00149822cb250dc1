/*
 * Walks the configured build directory, finds user-code blocks and import sections in .java and
 * .js files, and reports each block whose local text differs both from the hash recorded in its
 * marker and from the copy fetched from the remote server. run resolves and saves the request
 * settings. It then calls checkPath, which recurses through directories and hands each source file
 * to checkFile. checkFile parses markers line by line and calls checkCode once per block.
 * checkCode writes one HTML table row per difference, showing a diff and both versions, inside a
 * form that posts the selected rows to SendToTelescope. Counters, the current file and the entity
 * name are instance fields shared across these calls.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.HtmlService;
import br.com.elnonix.localdock.RequestContext;
import br.com.elnonix.localdock.UserCodeProperties;

import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckFiles extends HtmlService {

    private String baseUrl;
    private String buildId;

    /**
     * Count directories and files visited by checkPath; run resets both before each scan and
     * prints them in the summary.
     */
    private int paths = 0;
    private int files = 0;
    /**
     * The file checkFile is currently reading; checkCode reads it to build each row's heading and
     * relative path.
     */
    private File file;
    /**
     * Sequence for row element ids: each reported difference takes the next value, giving impl-0,
     * impl-1 and so on, so every row's inputs and textareas get distinct ids.
     */
    private int id = 0;
    /**
     * Number of reported differences; while it is zero the table and the upper submit button have
     * not been written, which both checkCode and run test.
     */
    private int differences = 0;
    private File rootFile;
    private int rootFileLength;
    /**
     * Entity name of the file being checked, reset to empty at the start of each file and set from
     * either of two header lines; shown in each row's details.
     */
    private String globalName;

    

    @Override
    public void run( RequestContext ctx) {
        setContext(ctx);
        long start = System.currentTimeMillis();
        ctx.setStatus( "Initializing checkfiles...");
        paths = 0;
        files = 0;
        Config cfg = Config.getInstance();
        buildId = ctx.getParameter("build_id");
        if (buildId==null){
            buildId = cfg.getActiveBuild();
        }
        cfg.setActiveBuild(buildId);
        baseUrl = ctx.getParameter("url");
        if (baseUrl==null){
            baseUrl = cfg.getBaseUrl();
        }
        cfg.setBaseUrl(baseUrl);
        String sid = ctx.getParameter("sid");
        if (sid==null){
            sid = cfg.getSessionId();
        }
        cfg.setSessionId(sid);
        String charset = ctx.getParameter("charset");
        if (charset==null){
            charset = cfg.getBuildCharset();
        }
        cfg.setBuildCharset(charset);
        try{
            cfg.save();
        }catch(IOException ex){
            Logger.getLogger(CheckFiles.class.getName()).log(Level.SEVERE, null, ex);
        }
        String path = Config.getInstance().getPath(buildId)+"/";
        
        header("<h1>Scanning files in "+escape(path)+"</h1>");
        ctx.pl("Files charset = "+cfg.getBuildCharset()+"<p>");
        
        
        ctx.pl("<form method=\"post\" action=\"SendToTelescope\">");

        rootFile = new File( path );
        // +1 skips the path separator after the root directory
        rootFileLength = rootFile.getAbsolutePath().length()+1;
        // checkCode writes the upper submit button and the table tag on the first difference, so
        // they appear only when there is something to send.
        checkPath( rootFile );

        // Closes the table only if checkCode opened it.
        if (differences != 0){
            ctx.pl("</table>");
            ctx.pl("<input type=\"submit\" value=\"Send checked to Telescope\"><p>");
        }
        
        // Elapsed wall time in seconds, e.g. 2500 ms gives 2.5.
        float time = (System.currentTimeMillis() - start)/1000f;
        
        ctx.pl(files+ " files in "+paths+" directories scanned in "+time+" seconds.<br>");
        ctx.pl(differences+" code differences found!");
        ctx.pl("</form>");
        footer();
        ctx.setStatus( "Checking of filed in path "+path+" completed!");

    }

    /**
     * Recurses depth first. Directories whose names start with a dot or equal build are skipped
     * with everything under them, the root included; every other directory adds one to paths.
     * Every non-directory entry adds one to files, but only names ending in .java or .js are
     * parsed.
     */
    private void checkPath(File file){
        System.out.println("> "+file);
        if (file.isDirectory()){
            String name = file.getName();
            if (name.startsWith("."))return;
            if (name.equals("build"))return;
            paths++;
            for( File child : file.listFiles() ){
               checkPath( child );
            }
        }else{
            files++;
            String fname = file.getName();
            if (fname.endsWith(".java") || fname.endsWith(".js") ){
               checkFile( file );
            }
        }
    }

    /**
     * Reads the file once in the configured build charset while tracking two states: inside a
     * user-code block, whose lines are gathered in sourceCode, and the import section, which lasts
     * until the imports-hash marker. Ordinary lines outside both update lastLine, so when a block
     * opens lastLine holds the line just before its marker, which getMethod turns into the row
     * label. An IOException adds a message to the page, and the reader is closed in finally
     * whenever it was opened.
     */
    private void checkFile(File file){
        ctx.setStatus("checking file "+file.getName());
        this.file = file;
        String charset = Config.getInstance().getBuildCharset().trim();

        String lastLine = "";
        boolean inUserCode = false;
        UserCodeProperties codeProps = null;
        StringBuilder sourceCode = null;
        BufferedReader in = null;
        try{
            in = new BufferedReader(new InputStreamReader(new FileInputStream( file ), charset));
            String line;
            globalName = "";
            boolean inImports = true;
            StringBuilder importsCode = new StringBuilder();
            while ((line = in.readLine()) != null) {
                String trimmed = line.trim();
                if( trimmed.startsWith("// <user-code") ){
                    inUserCode = true;
                    // The marker line supplies the id, parent id, original hash and indentation
                    // used later for this block.
                    codeProps = new UserCodeProperties(line);
                    sourceCode = new StringBuilder();
                    continue;
                }

                if( trimmed.startsWith("// </user-code") ){
                    // A closing marker without an open block is ignored; the block text is trimmed
                    // before hashing, so leading and trailing blank lines do not change its hash.
                    if (inUserCode){
                        checkCode(sourceCode.toString().trim(), lastLine, codeProps);
                    }
                    inUserCode = false;
                    continue;
                }

                // Import lines are gathered only before the imports-hash marker, trimmed and
                // joined with newlines, e.g. two imports become import a.B; and import c.D; on
                // separate lines.
                if( trimmed.startsWith("import ") && trimmed.endsWith(";") && inImports ){
                    if (importsCode.length()>0){
                        importsCode.append("\n");
                    }
                    importsCode.append(trimmed);
                    continue;
                }

                if( trimmed.startsWith("// <imports-hash") ){
                    if (inImports){
                        // The imports are checked like a user-code block, with the label imports
                        // in place of a method line; only the first such marker counts.
                        checkCode( importsCode.toString().trim(), "imports", new UserCodeProperties(line) );
                    }
                    inImports = false;
                    continue;
                }

                if( trimmed.startsWith("public final static String ENTITY_NAME") ){
                    // 42 = length of the declaration up to and including the opening quote
                    int p1 = 42;
                    // Stops two characters short to drop the closing quote and semicolon; if the
                    // line is too short, globalName keeps its previous value.
                    int p2 = trimmed.length()-2;
                    if (p2>p1)globalName = trimmed.substring(p1, p2);
                    continue;
                }
                if( trimmed.startsWith("* Telescope origin: ") ){
                    // substring(19) starts at the space after the colon, which trim removes.
                    globalName = trimmed.substring(19).trim();
                    continue;
                }

                

                if (inUserCode){
                    // The separator goes in before the length test, so lines no longer than the
                    // indentation still leave an empty line in the block.
                    if (sourceCode.length()>0){
                        sourceCode.append("\n");
                    }

                    if (line.length()>codeProps.getIdentation()){
                        sourceCode.append(getIdentedLine(line, codeProps.getIdentation()));
                    }
                    continue;
                }

                lastLine = line;

            }

        }catch(FileNotFoundException ex){
            ex.printStackTrace();
        }catch(IOException ex){
            ex.printStackTrace();
            ctx.pl("<p>Unable to check "+escape(file)+": "+escape(ex)+"</p>");
        }finally{
            if (in!=null)try{
                in.close();
            }catch(IOException ex){
                Logger.getLogger(CheckFiles.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Fetches the remote copy of a block by id and parent id through the inherited
     * telescopeService helper, using the DOWNLOAD action, and returns the response content as
     * text.
     */
    private String buscarImplementacao(String id, String parentId) throws IOException{
        return telescopeService("CadImpl2").param("Z_ACTION", "DOWNLOAD").param("A_ID", id).param("A_PARENT_ID", parentId).getContent();
    }

    /**
     * Shortens the line before a block into a heading by deleting the listed words and the opening
     * brace, e.g. public void save(int x) throws AdsException { becomes save(int x) padded with
     * spaces.
     */
    private String getMethod(String lastLine) {
        return lastLine
                .replaceAll("public", "")
                .replaceAll("private", "")
                .replaceAll("static", "")
                .replaceAll("void", "")
                .replaceAll("\\{", "")
                .replace("throws", "")
                .replaceAll("AdsException","");
    }

    /**
     * Hashes the trimmed block with String.hashCode in base 16, e.g. a hash of -255 gives -ff. If
     * that equals the marker's original hash, the block is unchanged locally and nothing is
     * fetched. Otherwise the remote copy is fetched and hashed the same way; a match means both
     * sides already agree, so only a differing remote copy produces a row and increments
     * differences.
     */
    private void checkCode(String sourceCode, String lastLine, UserCodeProperties code)
    throws IOException{
        String localHashCode = Integer.toString( sourceCode.hashCode(), 16 );
        if (!code.getOriginalHashCode().equals( localHashCode )){
            String metodo = getMethod(lastLine);
            
            String implementacaoTelescope = buscarImplementacao(code.getId(), code.getParentId());
            String currentHashCode = Integer.toString( implementacaoTelescope.hashCode(), 16 );
            
            if (!localHashCode.equals(currentHashCode)){
                String elementId = "impl-"+(id++);
                // Example: root /w/app gives rootFileLength 7, so /w/app/src/A.java becomes
                // src/A.java.
                String path = file.getAbsolutePath().substring(rootFileLength);
                if (differences==0){
                    getContext().pl("<input type=\"submit\" value=\"Send checked to Telescope\">");
                    getContext().pl("<table width=100%>");
                }
                
                // The remote copy is the original side and the local block the revised side, so +
                // lines are local text.
                StringBuilder diff = getDiff(implementacaoTelescope, sourceCode);

                // An unchecked checkbox submits nothing, so each row carries a hidden ENVIAR field
                // that its checkbox toggles between N and S; every row thus posts one ENVIAR value
                // alongside its A_IMPLEMENTACAO_ID, A_PARENT_ID and A_SOURCE_CODE.
                getContext().p("<tr style='background-color:#eaeaea;'><td><input id=\""+elementId+"\" name='ENVIAR' type='hidden' value='N' /><input type='checkbox' onclick='document.getElementById(\""+elementId+"\").value=(this.checked?\"S\":\"N\")' /><input name='A_IMPLEMENTACAO_ID' type='hidden' value='"+code.getId()+"'/><input name='A_PARENT_ID' type='hidden' value='"+code.getParentId()+"'/></td><td colspan=2><h2>"+file.getName()+" - "+escape(metodo)+"</h2><small>file="+path+", globalname="+escape(globalName)+", id="+code.getId()+", parentId="+code.getParentId()+"</small></td></tr><tr><td></td><td colspan=2><textarea readonly  rows=10 wrap='off' style='width:100%'>"+escape(diff)+"</textarea></td></tr><tr><td></td><td width=50%><textarea id='"+elementId+"-l' readonly name='A_SOURCE_CODE' rows=10 wrap='off' style='width:100%'>"+escape(sourceCode.toString())+"</textarea></td><td width=50%><textarea id='"+elementId+"-t' readonly rows=10 wrap='off' style='width:100%'>"+escape(implementacaoTelescope)+"</textarea></td></tr><tr><td></td><td width=50%>working copy hash = "+localHashCode+", original hash = "+code.getOriginalHashCode()+"</td><td width=50%>telescope hash = "+currentHashCode+"</td></tr>");

                differences++;
            }
        }
    }



    /**
     * Splits on newline only; a carriage return before it stays part of the line.
     */
    private List<String> asList( Object obj ){
        return Arrays.asList(obj.toString().split("\n"));
    }
    
    /**
     * Renders the deltas between the two line lists as text. Changes list old lines after - and
     * new ones after +, inserts and deletes list only their own side, and other delta types fall
     * back to toString; each delta ends with a newline. Example: a and b against a and c gives
     * CHANGE - b then TO + c.
     */
    private StringBuilder getDiff( String sourceA, String sourceB ){
        StringBuilder diff = new StringBuilder(200);
        Patch patch = DiffUtils.diff( asList(sourceA), asList(sourceB) );
        for( Delta delta: patch.getDeltas() ) {

            if (delta.getType() == Delta.TYPE.CHANGE){
                diff.append("CHANGE - ");
                boolean first = true;
                for(Object line:delta.getOriginal().getLines()){
                    if(first){
                        first=false;
                    }else{
                        diff.append("\n       - ");
                    }
                    diff.append(line.toString());
                }
                diff.append("\n    TO + ");
                first = true;
                for(Object line:delta.getRevised().getLines()){
                    if(first){
                        first=false;
                    }else{
                        diff.append("\n       + ");
                    }
                    diff.append(line.toString());
                }
            }else if (delta.getType() == Delta.TYPE.INSERT){
                diff.append("INSERT + ");
                boolean first = true;
                for(Object line:delta.getRevised().getLines()){
                    if(first){
                        first=false;
                    }else{
                        diff.append("\n       + ");
                    }
                    diff.append(line.toString());
                }
            }else if (delta.getType() == Delta.TYPE.DELETE){
                diff.append("DELETE - ");
                boolean first = true;
                for(Object line:delta.getOriginal().getLines()){
                    if(first){
                        first=false;
                    }else{
                        diff.append("\n       - ");
                    }
                    diff.append(line.toString());
                }
            }else{
                diff.append( delta.toString() );
            }

            
            diff.append("\n");
         }
        return diff;
    }
    
    /**
     * Removes the first identation characters only when they are all whitespace, e.g. with 4, four
     * spaces then x(); becomes x(); while ab then two spaces then x(); is returned whole. Callers
     * pass only lines longer than identation, so substring stays in range.
     */
    private String getIdentedLine(String line, int identation){
        if (line.substring(0, identation).trim().isEmpty()){
            return line.substring(identation);
        }else{
            return line;
        }
    }


}
