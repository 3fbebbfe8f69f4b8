/*
 * Manages two on-disk trees: a runtime tree whose files are recorded in an index tied to an APK
 * stamp, and a game tree imported from a zip whose first entry is a tab-separated manifest of
 * SHA-256 hashes, sizes and paths. An import unpacks into game.import and checks every entry's
 * size and hash against the manifest and the archive set it names. It then swaps the staged tree
 * in under PUBLISH_LOCK, keeping the old tree as game.previous until the swap succeeds. recover
 * restores that backup after an interrupted swap, and inspection of the installed tree always runs
 * it first. Development plans in debug builds copy hashed payload files into the runtime tree and
 * then rebuild the runtime index through commitRuntime.
 */
package com.calrinix.mobile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GameContent {
    /**
     * Exact first line a manifest must have; Plan rejects any manifest that starts otherwise.
     */
    static final String FORMAT = "OLDSCHOOL_CONTENT_V1";

    /**
     * Name the manifest must carry as the zip's first entry; it is also the name it is stored
     * under in staging and in the active tree, where inspectInstalled reads it back.
     */
    static final String MANIFEST = "content_manifest.tsv";

    /**
     * Upper bound on the sum of all record sizes in one manifest: 20 shifted left by 30 is 20 GiB.
     */
    static final long MAX_TOTAL = 20L << 30;

    /**
     * Guards the renames between game, game.previous and game.import, so inspection and recovery
     * never see a half-finished swap; install holds it only for the final swap.
     */
    private static final Object PUBLISH_LOCK = new Object();

    /**
     * 4 MiB cap on manifest reads, enforced by bounded, and on the runtime index length in
     * runtimeReady.
     */
    static final int MAX_MANIFEST = 4 << 20;

    static final String BOOT_STAMP="bootstrap-apk.txt";

    /**
     * Runtime index: a header line from runtimeHeader, then one size, modification time and
     * relative path line per file.
     */
    static final String BOOT_INDEX="bootstrap-files.tsv";

    /**
     * Trees walked by commitRuntime; they are also the extra prefixes runtimePath accepts when
     * scripts is false.
     */
    static final String[] BOOT_TREES={"lib","launcher_skin","m2classic_hud",
        "newschool_art"};

    /**
     * Receives a copy of development/next-state.tsv after a plan has been applied.
     */
    static final String DEV_STATE="development/state.tsv";

    /**
     * The presence of this plan triggers applyDevelopment; it is deleted once the plan is
     * committed.
     */
    static final String DEV_PLAN="development/pending.tsv";

    /**
     * Rejects empty, absolute, backslash, colon and control-character paths, then any empty, dot
     * or dot-dot segment, so the path can only name something below the root. Both modes accept
     * lib/ and locale_list.txt. Scripts mode adds m2classic_scripts/ but refuses the interface
     * file under lib, while the other mode adds the BOOT_TREES prefixes. For example
     * launcher_skin/a.png passes only when scripts is false.
     */
    static void runtimePath(String path,boolean scripts) throws IOException{
        if(path.isEmpty()||path.startsWith("/")||path.contains("\\")||
            path.contains(":")||path.contains("\t")||path.contains("\n")||
            path.contains("\r")){
            throw new IOException("Invalid runtime path");
        }
        // The limit of -1 keeps trailing empty segments, so a path such as lib/ ends in an empty
        // segment and is rejected.
        for(String part:path.split("/",-1)){
            if(part.isEmpty()||part.equals(".")||part.equals("..")){
                throw new IOException("Invalid runtime path");
            }
        }
        boolean allowed=path.startsWith("lib/")||path.equals("locale_list.txt");
        if(scripts){
            allowed|=path.startsWith("m2classic_scripts/");
        }else{
            for(String tree:BOOT_TREES){
                allowed|=path.startsWith(tree+"/");
            }
        }
        // The interface description ships with the APK and cannot be replaced at runtime.
        if(!allowed||(scripts&&path.equals(
                "lib/m2classic_interface.json"))){
            throw new IOException("Runtime scope requires APK update");
        }
    }

    /**
     * Validates rel, resolves it under the canonical root through child, then compares the result
     * with its own canonical form. Since the root is already canonical, any difference means a
     * link somewhere along the path, which is refused.
     */
    static File runtimeChild(File root,String rel,boolean scripts)
        throws IOException{
        runtimePath(rel,scripts);
        File path=child(root.getCanonicalFile(),rel);
        if(!path.equals(path.getCanonicalFile())){
            throw new IOException("Linked runtime path");
        }
        return path;
    }

    /**
     * Writes to a sibling .writing file, syncs it to storage, then renames it over the target, so
     * a reader sees either the old contents or the complete new ones. With ATOMIC_MOVE, Files.move
     * throws instead of falling back to a copy.
     */
    static void atomicBytes(File path,byte[] bytes) throws IOException{
        mkdir(path.getParentFile());
        File temp=new File(path.getPath()+".writing");
        try(FileOutputStream output=new FileOutputStream(temp)){
            output.write(bytes);
            output.getFD().sync();
        }
        Files.move(temp.toPath(),path.toPath(),StandardCopyOption.
            REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Base64 keeps a tab or newline in the stamp from breaking the tab-separated line this header
     * starts.
     */
    static String runtimeHeader(String stamp){
        return"OLDSCHOOL_RUNTIME_V1\t"+Base64.getEncoder().encodeToString(
            stamp.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Appends one line per regular file under path, depth first. Children are sorted by name, so
     * the same tree always yields the same line order. A linked child, or a path runtimePath
     * rejects in non-script mode, aborts the census. listFiles returns null for a missing
     * directory, which is reported as an error, so every BOOT_TREES directory must exist when
     * commitRuntime runs.
     */
    static void runtimeCensus(File root,File path,StringBuilder out)
        throws IOException{
        File[] children=path.listFiles();
        if(children==null){
            throw new IOException("Runtime directory unavailable");
        }
        Arrays.sort(children,Comparator.comparing(File::getName));
        for(File child:children){
            // relativize plus the separator replace gives the forward-slash form runtimePath
            // expects, such as lib/os.py on any platform.
            String rel=root.toPath().relativize(child.toPath()).toString().
                replace(File.separatorChar,'/');
            if(!child.equals(child.getCanonicalFile())){
                throw new IOException("Linked runtime path");
            }
            if(child.isDirectory()){
                runtimeCensus(root,child,out);
            }else{
                runtimePath(rel,false);
                out.append(child.length()).append('\t').append(
                    child.lastModified()).append('\t').append(rel).
                    append('\n');
            }
        }
    }

    /**
     * Returns true only when the index exists within MAX_MANIFEST, begins with the header for this
     * stamp, and has at least one file line. Every listed file must still have its recorded size
     * and modification time, and a fixed set of core files must exist. Any exception, including a
     * malformed number, yields false.
     */
    static boolean runtimeReady(File dir,String stamp){
        try{
            File base=dir.getCanonicalFile();
            File index=new File(base,BOOT_INDEX);
            if(!index.isFile()||index.length()>MAX_MANIFEST){
                return false;
            }
            List<String> lines=Files.readAllLines(index.toPath(),
                StandardCharsets.UTF_8);
            if(lines.size()<2||!lines.get(0).equals(runtimeHeader(stamp))){
                return false;
            }
            for(int counter=1;counter<lines.size();counter++){
                String[] fields=lines.get(counter).split("\t",-1);
                if(fields.length!=3){
                    return false;
                }
                // Recorded paths go through runtimeChild in non-script mode, so an index line
                // naming a disallowed or linked path counts as not ready.
                File path=runtimeChild(base,fields[2],false);
                if(!path.isFile()||path.length()!=Long.parseLong(fields[0])||
                    path.lastModified()!=Long.parseLong(fields[1])){
                    return false;
                }
            }
            for(String required:new String[]{"lib/os.py",
                    "m2classic_scripts/manifest.txt",
                    "m2classic_scripts/snapshot.json"}){
                if(!child(base,required).isFile()){
                    return false;
                }
            }
            if(child(base,"m2classic_scripts/compiled.json").isFile()){
                return true;
            }
            // Without compiled scripts the plain sources must be present.
            for(String required:new String[]{"lib/m2classic_native_hud.py",
                    "m2classic_scripts/realm_bootstrap.py",
                    "m2classic_scripts/ui.py"}){
                if(!child(base,required).isFile()){
                    return false;
                }
            }
            return true;
        }catch(Exception reason){
            return false;
        }
    }

    /**
     * Rebuilds the index from what is on disk now, so any later change to the size or mtime of a
     * listed file makes runtimeReady fail. m2classic_scripts is not in BOOT_TREES, so its files
     * are not indexed; runtimeReady only checks that the required ones exist. The index is written
     * before the stamp file.
     */
    static void commitRuntime(File dir,String stamp) throws IOException{
        File base=dir.getCanonicalFile();
        StringBuilder lines=new StringBuilder(runtimeHeader(stamp)+"\n");
        // The read cache is removed only when compiled.json is present.
        File readCache=child(base,"m2classic_scripts.read-cache");
        if(child(base,"m2classic_scripts/compiled.json").isFile()&&
            readCache.exists()){
            remove(base,readCache);
        }
        for(String tree:BOOT_TREES){
            runtimeCensus(base,new File(base,tree),lines);
        }
        // locale_list.txt sits at the root, outside BOOT_TREES, so it is recorded separately and
        // only when it is a regular file.
        File locale=new File(base,"locale_list.txt");
        if(locale.isFile()){
            lines.append(locale.length()).append('\t').
                append(locale.lastModified()).append("\tlocale_list.txt\n");
        }
        atomicBytes(new File(base,BOOT_INDEX),
            lines.toString().getBytes(StandardCharsets.UTF_8));
        atomicBytes(new File(base,BOOT_STAMP),
            stamp.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns 0 when there is no plan. Otherwise it requires a debug build and validates every
     * record before touching the runtime tree. It then applies deletions and copies, rebuilds the
     * index and returns the number of records. The second plan line must equal
     * runtimeHeader(stamp), so a plan staged for another stamp is refused. Each record line holds
     * hash, size and path.
     */
    static int applyDevelopment(File dir,String stamp,boolean debug)
        throws Exception{
        File base=dir.getCanonicalFile();
        File plan=new File(base,DEV_PLAN);
        if(!plan.isFile()){
            return 0;
        }
        if(!debug){
            throw new IOException(
                "Development assets require a debug build");
        }
        // 8L<<20 is 8 MiB.
        if(plan.length()>(8L<<20)){
            throw new IOException("Development plan too large");
        }
        List<String> lines=Files.readAllLines(plan.toPath(),
            StandardCharsets.UTF_8);
        if(lines.size()<2||!lines.get(0).equals("OLDSCHOOL_DEV_ASSETS_V1")||
            !lines.get(1).equals(runtimeHeader(stamp))){
            throw new IOException("Development APK changed; restage assets");
        }
        // paths rejects a path that appears twice in one plan.
        Set<String> paths=new HashSet<>();
        List<Record> records=new ArrayList<>();
        // A deletion is refused when its path, with m2classic_scripts/ removed, is one of these
        // names (for example m2classic_scripts/ui.py becomes ui.py), or when it is one of the two
        // lib files checked below.
        List<String> required=Arrays.asList("manifest.txt",
            "realm_bootstrap.py","ui.py","snapshot.json","compiled.json");
        for(int counter=2;counter<lines.size();counter++){
            String[] fields=lines.get(counter).split("\t",-1);
            // A hash of "-" marks a file to delete.
            if(fields.length!=3||!fields[0].matches("[0-9a-f]{64}|-")){
                throw new IOException("Invalid development record");
            }
            runtimePath(fields[2],true);
            if(!paths.add(fields[2])){
                throw new IOException("Duplicate development path");
            }
            if(fields[0].equals("-")&&(fields[2].equals(
                    "lib/os.py")||fields[2].equals(
                    "lib/m2classic_native_hud.py")||required.contains(
                    fields[2].replace("m2classic_scripts/","")))){
                throw new IOException("Cannot remove required runtime asset");
            }
            // A non-numeric size makes Long.parseLong throw, which fails the whole call before
            // anything is applied.
            Record record=new Record(fields[2],fields[0],
                Long.parseLong(fields[1]));
            // Sizes range from 0 to 256 MiB, and a deletion must declare size 0.
            if(record.size<0||record.size>(256L<<20)||
                (record.hash.equals("-")&&record.size!=0)){
                throw new IOException("Invalid development size");
            }
            // Called only for its checks here, so a linked target fails during validation rather
            // than halfway through applying.
            runtimeChild(base,record.path,true);
            // Payloads are checked for size and SHA-256 before anything is written; a 10-byte
            // payload recorded as 11 bytes fails on length without being hashed.
            if(!record.hash.equals("-")&&!matches(child(base,
                    "development/payload/"+record.path),record)){
                throw new IOException("Development asset hash mismatch");
            }
            records.add(record);
        }
        // The next-state file must exist and be at most 8 MiB before any change is made; it is
        // copied to DEV_STATE only after the index is rebuilt.
        File next=child(base,"development/next-state.tsv");
        if(!next.isFile()||next.length()>(8<<20)){
            throw new IOException("Development state missing");
        }
        // Deletions remove the target if it exists. Other records stream their payload into a
        // .development sibling, sync it and atomically rename it over the target.
        for(Record record:records){
            File path=runtimeChild(base,record.path,true);
            if(record.hash.equals("-")){
                if(path.exists()&&!path.delete()){
                    throw new IOException("Runtime removal failed");
                }
                continue;
            }
            mkdir(path.getParentFile());
            File temp=new File(path.getPath()+".development");
            try(InputStream input=new FileInputStream(child(base,
                    "development/payload/"+record.path));
                FileOutputStream output=new FileOutputStream(temp)){
                byte[] buffer=new byte[65536];
                for(int count;(count=input.read(buffer))!=-1;){
                    output.write(buffer,0,count);
                }
                output.getFD().sync();
            }
            Files.move(temp.toPath(),path.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        }
        // Copies the current snapshot.json, which the records above may have replaced, to
        // m2classic_scripts.installed.
        File installed=child(base,"m2classic_scripts/snapshot.json");
        atomicBytes(new File(base,"m2classic_scripts.installed"),
            Files.readAllBytes(installed.toPath()));
        // Re-census after the copies so the index holds the new sizes and mtimes; a stale index
        // would make runtimeReady fail.
        commitRuntime(base,stamp);
        atomicBytes(new File(base,DEV_STATE),
            Files.readAllBytes(next.toPath()));
        // Deleting the plan marks the commit as done; while it exists, the next call would apply
        // it again.
        if(!plan.delete()){
            throw new IOException("Development commit failed");
        }
        // Cleanup of the payload and the next-state file is best effort; an IOException here does
        // not undo the committed plan.
        try{
            File payload=child(base,"development/payload");
            if(payload.exists()){
                remove(base,payload);
            }
            next.delete();
        }catch(IOException ignored){
        }
        return records.size();
    }

    /**
     * A path must be at most 512 chars, with no backslash, colon, leading or trailing slash,
     * control or DEL char, and no empty, dot or dot-dot segment. No segment may end in a dot or
     * space. The path must then match one of the fixed pack, overlay, runtime or bgm forms.
     * Rejecting .part keeps manifest paths from colliding with the partial files install writes.
     * For example bgm/Main theme.mp3 passes, while pack/a.b.epk fails the pack pattern.
     */
    static void validPath(String p) throws IOException {
        if(p.isEmpty()||p.length()>512||p.indexOf('\\')>=0||p.indexOf(':')>=0||
           p.startsWith("/")||p.endsWith("/")||p.endsWith(".part")){
            throw new IOException("Geçersiz oyun dosyası yolu."); 
        }
        for(String seg:p.split("/",-1)) {
            if(seg.isEmpty()||seg.equals(".")||seg.equals("..")||seg.endsWith(".")||
               seg.endsWith(" ")) throw new IOException("Geçersiz oyun dosyası yolu.");
        }
        for(int counter=0;counter<p.length();counter++){
            if(p.charAt(counter)<' '||p.charAt(counter)==127) {
                throw new IOException("Geçersiz oyun dosyası yolu.");
            }
        }
        boolean ok=p.equals("pack/Index")||p.equals("pack/xpk.manifest")||
            p.matches("pack/[A-Za-z0-9_-]+\\.(eix|epk|xpk)")||
            p.startsWith("overlay/")||
            p.matches("runtime/(login\\.jpg|windows_font\\.bin|music_info\\.tsv|"+
                "mobile_hud/[A-Za-z0-9_-]+\\.tga)")||
            p.matches("bgm/[A-Za-z0-9_ .-]+\\.mp3");
        if(!ok) throw new IOException("Oyun paketi dışında dosya bulundu.");
    }

    /**
     * The canonical result must lie strictly below the canonical parent. The trailing separator
     * keeps a sibling such as game2 from passing for game, and a rel that resolves to the parent
     * itself also fails. The non-canonical File is returned, so callers keep the path they built.
     */
    static File child(File parent,String rel) throws IOException {
        File result=new File(parent,rel);
        File base=parent.getCanonicalFile(); String path=result.getCanonicalPath();
        if(!path.startsWith(base.getPath()+File.separator)) {
            throw new IOException("Dosya oyun klasörünün dışında.");
        }
        return result;
    }

    /**
     * Fails once the total would exceed max. Comparing size with max-read avoids overflowing
     * size+read: with max 10 and 8 bytes held, a read of 3 gives 8>7 and is rejected, while a read
     * of 2 is accepted.
     */
    static byte[] bounded(InputStream input,int max) throws IOException {
        ByteArrayOutputStream output=new ByteArrayOutputStream();
        byte[] buffer=new byte[8192]; int read;
        while((read=input.read(buffer))!=-1) {
            if(output.size()>max-read) throw new IOException("Oyun paketi listesi çok büyük.");
            output.write(buffer,0,read);
        }
        return output.toByteArray();
    }

    /**
     * value&255 maps negative bytes into 0..255, so -1 prints as ff; the lowercase output matches
     * the [0-9a-f]{64} form manifests require.
     */
    static String hex(byte[] bytes) {
        StringBuilder text=new StringBuilder();
        for(byte value:bytes) text.append(String.format(Locale.ROOT,"%02x",value&255));
        return text.toString();
    }

    static boolean matches(File target,Record record) throws Exception {
        return matches(target,record,null);
    }

    /**
     * Comparing the length first rejects a file of the wrong size without reading it. Otherwise
     * the file is hashed in 128 KiB chunks, polling cancellation between chunks, and the hex
     * digest is compared with the record.
     */
    static boolean matches(File target,Record record,Progress progress) throws Exception {
        if(!target.isFile()||target.length()!=record.size) return false;
        MessageDigest digest=MessageDigest.getInstance("SHA-256"); byte[] buffer=new byte[131072]; int read;
        try(InputStream input=new FileInputStream(target)) {
            while((read=input.read(buffer))!=-1) {
                if(progress!=null&&progress.cancelled()) {
                    throw new InterruptedIOException("Kurulum durduruldu.");
                }
                digest.update(buffer,0,read);
            }
        }
        return record.hash.equals(hex(digest.digest()));
    }

    /**
     * Succeeds when the directory already exists; mkdirs also creates missing parents.
     */
    static void mkdir(File directory) throws IOException {
        if(!directory.isDirectory()&&!directory.mkdirs()) throw new IOException("Oyun klasörü oluşturulamadı.");
    }

    // Renames without overwriting, retrying with a growing back-off.
    static boolean move(File source,File target) {
        // Up to six attempts, with sleeps of 25, 50, 100, 200 and 400 ms between them and none
        // after the last. An existing target returns false at once, and an interrupt restores the
        // interrupt flag and gives up.
        for(int counter=0;counter<6;counter++) {
            if(target.exists()) return false;
            if(source.renameTo(target)) return true;
            if(counter<5)
                try {
                    Thread.sleep(25L<<counter);
                } catch(InterruptedException stopped) {
                    Thread.currentThread().interrupt();
                    return false;
                }
        }
        return false;
    }

    /**
     * Deletes children before their directory. The root check runs for every node, so a target
     * outside root, or root itself, throws before deletion. The first failed delete stops the walk
     * and leaves the tree partly removed.
     */
    static void remove(File root,File target) throws IOException {
        if(!target.getCanonicalPath().startsWith(root.getCanonicalPath()+File.separator)) {
            throw new IOException("Silme yolu oyun alanının dışında.");
        }
        if(target.isDirectory()) {
            File[] children=target.listFiles(); if(children==null) throw new IOException("Oyun klasörü okunamadı.");
            for(File child:children) remove(root,child);
        }
        if(target.exists()&&!target.delete()) throw new IOException("Eski oyun dosyası temizlenemedi.");
    }

    /**
     * Renames game.previous back only when game is missing, which undoes a swap interrupted after
     * the old tree was moved aside; when both exist nothing changes.
     */
    static void recover(File root) throws IOException {
        synchronized(PUBLISH_LOCK) {
            File active=child(root,"game"); File backup=child(root,"game.previous");
            if(!active.exists()&&backup.isDirectory()&&!move(backup,active)) {
                throw new IOException("Önceki oyun kurulumu geri yüklenemedi.");
            }
        }
    }

    /**
     * Returns null when the installed tree looks usable, otherwise a user-facing message; holding
     * PUBLISH_LOCK keeps it from observing the middle of a swap.
     */
    static String installedProblem(File root) {
        synchronized(PUBLISH_LOCK) { return inspectInstalled(root); }
    }

    private static String inspectInstalled(File root) {
        try {
            // With a stored manifest only the presence and size of each listed file are checked,
            // not hashes. Without one, validateArchives checks whatever is on disk. Any exception,
            // such as a missing pack/Index, becomes the generic message.
            recover(root); File active=child(root,"game");
            Plan plan=null; File recordFile=child(active,MANIFEST);
            if(recordFile.isFile()) {
                try(InputStream input=new FileInputStream(recordFile)) {
                    plan=new Plan(bounded(input,MAX_MANIFEST));
                }
                for(Record record:plan.records.values()) {
                    File target=child(active,record.path);
                    if(!target.isFile()||target.length()!=record.size) {
                        return "Oyun dosyaları eksik veya yarım kalmış. Veri paketini yeniden seç.";
                    }
                }
            }
            validateArchives(active,plan); return null;
        } catch(Exception failure) {
            return "Oyun dosyaları kurulmamış veya eksik. oldSchool veri paketini seç.";
        }
    }

    /**
     * With xpk.manifest present (taken from the plan if given, else from disk), only xpk.manifest
     * and root.xpk must be non-empty. Otherwise pack/Index must start with PACK, and each
     * following name needs non-empty .eix and .epk files. At least one name and the overlay index
     * are also required. With a plan, every required archive must also be listed in it.
     */
    static void validateArchives(File active,Plan plan) throws Exception {
        boolean forgePack=plan!=null?plan.records.containsKey("pack/xpk.manifest"):
            child(active,"pack/xpk.manifest").isFile();
        if(forgePack) {
            for(String path:new String[]{"pack/xpk.manifest","pack/root.xpk"}) {
                File target=child(active,path);
                if(!target.isFile()||target.length()==0||
                   (plan!=null&&!plan.records.containsKey(path))) {
                    throw new IOException("Oyun arşivleri eksik.");
                }
            }
            return;
        }
        File index=child(active,"pack/Index"); byte[] bytes;
        // pack/Index is capped at 256 KiB.
        try(InputStream input=new FileInputStream(index)) { bytes=bounded(input,256*1024); }
        // state 0 means PACK has not been seen yet and state 1 means names follow; the lines PACK,
        // *, common give the single name common and require pack/common.eix and pack/common.epk.
        Set<String> names=new HashSet<>(); int state=0;
        for(String raw:new String(bytes,StandardCharsets.UTF_8).split("\\r?\\n")) {
            String line=raw.trim();
            if(line.isEmpty()||line.equals("*")) continue;
            if(state==0) {
                if(!line.equals("PACK")) throw new IOException("Pack listesi geçersiz.");
                state=1; continue;
            }
            if(!line.matches("[A-Za-z0-9_-]+")) throw new IOException("Pack adı geçersiz.");
            names.add(line);
            for(String path:new String[]{"pack/"+line+".eix","pack/"+line+".epk"}) {
                File target=child(active,path);
                if(!target.isFile()||target.length()==0||(plan!=null&&!plan.records.containsKey(path))) {
                    throw new IOException("Oyun arşivleri eksik.");
                }
            }
        }
        if(state==0||names.isEmpty()||!child(active,"overlay/granny_overlay_index.tsv").isFile()) {
            throw new IOException("Oyun dosyalarının listesi eksik.");
        }
    }

    /**
     * The first entry must be the manifest. Every later entry must be a distinct manifest path,
     * and together they must cover all records. All writing happens in game.import, which is
     * swapped in only after every entry and validateArchives pass. static synchronized serialises
     * installs on the class lock, separate from PUBLISH_LOCK.
     */
    static synchronized void install(final File root,InputStream input,Progress progress) throws Exception {
        mkdir(root); recover(root);
        File active=child(root,"game"), staging=child(root,"game.import"), backup=child(root,"game.previous");
        try(ZipInputStream zip=new ZipInputStream(new BufferedInputStream(input,256*1024))) {
            ZipEntry entry=zip.getNextEntry();
            if(entry==null||!MANIFEST.equals(entry.getName())||entry.isDirectory()) {
                throw new IOException("Bu dosya oldSchool veri paketi değil.");
            }
            // The manifest is read under the 4 MiB cap and parsed fully before any file is
            // touched.
            Plan next=new Plan(bounded(zip,MAX_MANIFEST)); zip.closeEntry();
            File nextRecord=child(staging,MANIFEST);
            // An unchanged manifest lets an interrupted import resume with already verified files.
            boolean sameManifest=nextRecord.isFile();
            if(sameManifest) {
                try(InputStream old=new FileInputStream(nextRecord)) {
                    sameManifest=Arrays.equals(next.bytes,bounded(old,MAX_MANIFEST));
                }
            }
            // A staging tree left by a different manifest is discarded entirely; with the same
            // manifest it is kept so the import can resume.
            if(staging.exists()&&!sameManifest) remove(root,staging);
            // needed starts at the full total and drops by each record already valid in staging; a
            // 3 GiB total with 1 GiB verified needs 2 GiB plus a 256 MiB margin free.
            mkdir(staging); long needed=next.total;
            if(sameManifest) {
                for(Record record:next.records.values()) {
                    if(progress.cancelled()) throw new InterruptedIOException("Kurulum durduruldu.");
                    if(matches(child(staging,record.path),record,progress)) needed-=record.size;
                }
            }
            if(root.getUsableSpace()<needed+(256L<<20)) throw new IOException("Kurulum için yeterli boş alan yok.");
            // Writing the manifest into staging before extraction lets a later run recognise an
            // interrupted import as the same manifest.
            try(FileOutputStream output=new FileOutputStream(nextRecord)) {
                output.write(next.bytes); output.getFD().sync();
            }
            Set<String> installed=new HashSet<>();
            byte[] buffer=new byte[131072]; long completed=0;
            progress.update(0,next.total);
            while((entry=zip.getNextEntry())!=null) {
                if(progress.cancelled()) throw new InterruptedIOException("Kurulum durduruldu.");
                Record record=next.records.get(entry.getName());
                if(entry.isDirectory()||record==null||!installed.add(entry.getName())) {
                    throw new IOException("Oyun paketinde beklenmeyen veya yinelenen dosya var.");
                }
                // Data goes to a .part sibling first, so a half-written file never sits under its
                // final name.
                File destination=child(staging,record.path), partial=child(staging,record.path+".part");
                mkdir(destination.getParentFile());
                boolean existing=sameManifest&&matches(destination,record,progress);
                MessageDigest hash=MessageDigest.getInstance("SHA-256"); long extracted=0; int read;
                // Files already in place are only verified against the entry, not rewritten.
                try(FileOutputStream output=existing?null:new FileOutputStream(partial)) {
                    while((read=zip.read(buffer))!=-1) {
                        if(progress.cancelled()) throw new InterruptedIOException("Kurulum durduruldu.");
                        // Stops an entry that grows past its declared size before the surplus is
                        // written, without overflowing extracted+read.
                        if(extracted>record.size-read) throw new IOException("Oyun dosyasının boyutu uyuşmuyor.");
                        extracted+=read; hash.update(buffer,0,read);
                        if(output!=null) output.write(buffer,0,read);
                        progress.update(completed+extracted,next.total);
                    }
                    // On a size or hash mismatch the .part file stays behind; the next attempt at
                    // this entry truncates it.
                    if(extracted!=record.size||!record.hash.equals(hex(hash.digest()))) {
                        throw new IOException("Oyun paketi bozuk veya eksik. Paketi yeniden aktar.");
                    }
                    if(output!=null) output.getFD().sync();
                }
                zip.closeEntry();
                // The old destination is deleted first because move never overwrites; for a
                // verified existing file, only a stale .part is cleaned up.
                if(!existing) {
                    if(destination.exists()&&!destination.delete()) throw new IOException("Dosya güncellenemedi.");
                    if(!move(partial,destination)) throw new IOException("Dosya kaydedilemedi.");
                } else if(partial.exists()&&!partial.delete()) {
                    throw new IOException("Yarım dosya temizlenemedi.");
                }
                completed+=extracted;
            }
            // installed only holds manifest names, so equal counts mean every record arrived.
            if(installed.size()!=next.records.size()) throw new IOException("Oyun paketi tamamlanmadan bitti.");
            validateArchives(staging,next);
            if(progress.cancelled()) throw new InterruptedIOException("Kurulum durduruldu.");
            // Swap the staged tree in, keeping the old one until the swap succeeded.
            synchronized(PUBLISH_LOCK) {
                // The order is: drop any old backup, move game to game.previous, then move staging
                // to game. If the last step fails, recover moves the backup back. The backup is
                // removed only after success, and a failure to remove it is ignored.
                if(backup.exists()) remove(root,backup);
                if(active.exists()&&!move(active,backup)) {
                    throw new IOException("Mevcut oyun kurulumu korunamadı.");
                }
                if(!move(staging,active)) {
                    recover(root); throw new IOException("Yeni oyun kurulumu etkinleştirilemedi.");
                }
                try { if(backup.exists()) remove(root,backup); }
                catch(IOException ignored) {}
            }
            progress.update(next.total,next.total);
        }
    }

    /**
     * One manifest or plan line: relative path, lowercase SHA-256 hex (or - for a deletion in a
     * development plan), and byte size.
     */
    static final class Record {
        final String path, hash; final long size;
        Record(String path,String hash,long size) {
            this.path=path; this.hash=hash; this.size=size;
        }
    }

    /**
     * update receives the bytes processed so far and the total; cancelled is polled between chunks
     * and turns a stop request into InterruptedIOException.
     */
    interface Progress { void update(long done,long total); boolean cancelled(); }

    /**
     * Keeps the raw manifest bytes for the resume comparison, their SHA-256, the records in file
     * order and the running total of sizes.
     */
    static final class Plan {
        final byte[] bytes; final String hash; final LinkedHashMap<String,Record> records=new LinkedHashMap<>();
        long total;
        Plan(byte[] manifest) throws Exception {
            bytes=manifest; hash=hex(MessageDigest.getInstance("SHA-256").digest(manifest));
            // The decoder reports malformed UTF-8 instead of replacing it, so a corrupt manifest
            // fails rather than yielding altered paths.
            String text=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(manifest)).toString();
            // A limit of -1 keeps the empty string after a final newline, and only that last empty
            // line is skipped; the header, one record and a trailing newline give exactly three
            // elements.
            String[] lines=text.split("\n",-1);
            if(lines.length<3||!FORMAT.equals(lines[0])) throw new IOException("Oyun paketi biçimi geçersiz.");
            // Paths are compared case-insensitively to reject entries that collide on such file systems.
            Set<String> fold=new HashSet<>();
            for(int counter=1;counter<lines.length;counter++) {
                if(counter==lines.length-1&&lines[counter].isEmpty()) continue;
                String[] fields=lines[counter].split("\t",-1);
                // Sizes are decimals without leading zeros and at most 11 digits, so parseLong
                // cannot overflow.
                if(fields.length!=3||!fields[0].matches("[0-9a-f]{64}")||
                   !fields[1].matches("0|[1-9][0-9]{0,10}")) {
                    throw new IOException("Oyun paketi listesi geçersiz.");
                }
                String path=fields[2]; validPath(path); long size=Long.parseLong(fields[1]);
                // Each file is capped at 4 GiB and the record count at 20000. The total is capped
                // at MAX_TOTAL, tested as size>MAX_TOTAL-total so the sum cannot overflow.
                if(size>4L<<30||size>MAX_TOTAL-total||records.size()>=20000||
                   !fold.add(path.toLowerCase(Locale.ROOT))) {
                    throw new IOException("Oyun paketi sınırları geçersiz.");
                }
                records.put(path,new Record(path,fields[0],size)); total+=size;
            }
            // The xpk layout needs root.xpk and forbids pack/Index and the overlay index; the
            // Index layout needs both of those. Archives of the other layout are rejected below.
            boolean forgePack=records.containsKey("pack/xpk.manifest");
            if(forgePack?!records.containsKey("pack/root.xpk")||
               records.containsKey("pack/Index")||
               records.containsKey("overlay/granny_overlay_index.tsv"):
               !records.containsKey("pack/Index")||
               !records.containsKey("overlay/granny_overlay_index.tsv")) {
                throw new IOException("Oyun paketinin temel dosyaları eksik.");
            }
            for(String path:records.keySet()) {
                if((forgePack&&path.matches("pack/.*\\.(eix|epk)"))||
                   (!forgePack&&path.endsWith(".xpk"))) {
                    throw new IOException("Oyun paketinin temel dosyaları eksik.");
                }
            }
        }
    }
}
