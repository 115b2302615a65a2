/*
 * Writes selected mail domains into one zip archive and rebuilds them from one. backup lays out
 * one entry for each domain, user, folder and file under the mail directory, filtered by each
 * BackupCond's flags, and exports account, profile and signature XML from the configured auth
 * store. restore extracts every entry back under the mail directory and clears each top-level
 * domain directory it meets. It then merges each domain's domains.xml into the configured domain
 * list and pushes user profile and signature data back to the auth store. Both paths read
 * MailMain.s_config for the mail directory, the domains path and the auth type.
 */
package dorvetix.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserProfile;
import dorvetix.util.UserSignature;
import dorvetix.util.Util;
import dorvetix.web.Auth;
import dorvetix.web.Domain;
import dorvetix.web.DomainList;
import dorvetix.web.MailMain;

public class Backup
{

    public Backup()
    {
    }

    /**
     * Creates or overwrites strBackupFile and writes each BackupCond of lBackupCond, in list
     * order, into one archive; each element must be a BackupCond or the cast throws. The domain
     * list is loaded once and shared by every condition.
     */
    public void backup(List lBackupCond, String strBackupFile)
        throws Exception
    {
        BackupCond tempBC = null;
        // The streams are layered as file, Adler32 checksum, buffer, zip; closing the zip stream
        // at the end writes the archive's central directory.
        FileOutputStream f = new FileOutputStream(strBackupFile);
        CheckedOutputStream csum = new CheckedOutputStream(f, new Adler32());
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(csum));
        // The archive comment records when the backup was taken, in the server's local date
        // format.
        out.setComment((new StringBuffer("dorvetix backup at ")).append((new Date()).toLocaleString()).toString());
        DomainList dl = new DomainList();
        dl.init(MailMain.s_config.getDomainsPath(), "");
        // "meta_info" is always the first entry, holding "dorvetix_backup/" plus the current
        // millis, for example "dorvetix_backup/1143000000000"; restore extracts it into the mail
        // directory and then deletes it.
        ZipEntry ze = new ZipEntry("meta_info");
        out.putNextEntry(ze);
        out.write((new StringBuffer("dorvetix_backup/")).append(String.valueOf(System.currentTimeMillis())).toString().getBytes());
        // A condition whose domain directory is missing adds nothing, so an empty or unmatched
        // list yields an archive holding only meta_info.
        for(int i = 0; i < lBackupCond.size(); i++)
        {
            tempBC = (BackupCond)lBackupCond.get(i);
            backupBC(dl, tempBC, out);
        }

        out.close();
        csum.close();
        f.close();
    }

    /**
     * Writes one domain: a directory entry, a domains.xml entry, then a directory entry for each
     * user directory followed by that user's contents. Returns without writing anything when the
     * domain path under the mail directory is missing or is a plain file.
     */
    private void backupBC(DomainList dl, BackupCond bc, ZipOutputStream out)
        throws Exception
    {
        String strMaildir = MailMain.s_config.getMailDirPath();
        String strDomainPath = (new StringBuffer(String.valueOf(strMaildir))).append(System.getProperty("file.separator")).append(bc.domain).toString();
        File fDomain = new File(strDomainPath);
        if(!fDomain.exists() || !fDomain.isDirectory())
            return;
        Domain domain = dl.find(bc.domain);
        // Wraps the single domain's XML in a DOMAINS root, the same shape restore reads back as a
        // one-domain list; for example, domain "a.com" gives the entries "a.com/" and
        // "a.com/domains.xml".
        String strXML = "<DOMAINS>\r\n";
        strXML = (new StringBuffer(String.valueOf(strXML))).append(domain.getXML()).toString();
        strXML = (new StringBuffer(String.valueOf(strXML))).append("</DOMAINS>").toString();
        out.putNextEntry(new ZipEntry((new StringBuffer(String.valueOf(bc.domain))).append("/").toString()));
        out.putNextEntry(new ZipEntry((new StringBuffer(String.valueOf(bc.domain))).append("/domains.xml").toString()));
        out.write(strXML.getBytes());
        String userEntry = "";
        File fUserdir[] = fDomain.listFiles();
        // Only subdirectories are treated as users; plain files lying in the domain directory are
        // left out.
        for(int j = 0; j < fUserdir.length; j++)
            if(fUserdir[j].isDirectory())
            {
                userEntry = (new StringBuffer(String.valueOf(bc.domain))).append("/").append(fUserdir[j].getName()).append("/").toString();
                out.putNextEntry(new ZipEntry(userEntry));
                backupUser(bc, userEntry, fUserdir[j], out);
            }

    }

    /**
     * Copies a user's directory according to the condition flags, then, for the auth-center and
     * LDAP auth types, adds account, profile and signature XML built from the auth store. Entry
     * names are strBaseEntry plus the file or folder name, with a trailing slash for folders.
     */
    private void backupUser(BackupCond bc, String strBaseEntry, File fUserdir, ZipOutputStream out)
        throws Exception
    {
        File fUsersub[] = fUserdir.listFiles();
        String strUsername = fUserdir.getName();
        String strFilename = null;
        String strTempEntry = null;
        String strMaildirEntry = null;
        String strFolderEntry = null;
        for(int j = 0; j < fUsersub.length; j++)
        {
            strFilename = fUsersub[j].getName();
            if(fUsersub[j].isFile())
            {
                if(strFilename.equals("account.xml") || strFilename.equals("profile.xml") || strFilename.equals("signature.xml"))
                {
                    // account files are copied as they are only for auth type 1; other types export them below
                    if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_TXT)
                    {
                        strTempEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append(strFilename).toString();
                        out.putNextEntry(new ZipEntry(strTempEntry));
                        readWriteFile(fUsersub[j], out);
                    }
                } else
                if(strFilename.equals("address.xml"))
                {
                    if(bc.bAddressBook)
                    {
                        strTempEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append(strFilename).toString();
                        out.putNextEntry(new ZipEntry(strTempEntry));
                        readWriteFile(fUsersub[j], out);
                    }
                } else
                if(!strFilename.equals("usedspace") && !strFilename.equals("messageid") || bc.bEmail)
                {
                    strTempEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append(strFilename).toString();
                    out.putNextEntry(new ZipEntry(strTempEntry));
                    readWriteFile(fUsersub[j], out);
                }
            } else
            if(strFilename.equals("file"))
            {
                if(bc.bNetDisk)
                {
                    strMaildirEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append(strFilename).append("/").toString();
                    out.putNextEntry(new ZipEntry(strMaildirEntry));
                    File fFolder[] = fUsersub[j].listFiles();
                    for(int k = 0; k < fFolder.length; k++)
                        if(fFolder[k].isDirectory())
                        {
                            strFilename = fFolder[k].getName();
                            strFolderEntry = (new StringBuffer(String.valueOf(strMaildirEntry))).append(strFilename).append("/").toString();
                            out.putNextEntry(new ZipEntry(strFolderEntry));
                            // The files of each net-disk folder are copied with it, whatever
                            // bEmail says.
                            {
                                File fMail[] = fFolder[k].listFiles();
                                for(int n = 0; n < fMail.length; n++)
                                    if(fMail[n].isFile())
                                    {
                                        strFilename = fMail[n].getName();
                                        strTempEntry = (new StringBuffer(String.valueOf(strFolderEntry))).append(strFilename).toString();
                                        out.putNextEntry(new ZipEntry(strTempEntry));
                                        readWriteFile(fMail[n], out);
                                    }

                            }
                        } else
                        {
                            strTempEntry = (new StringBuffer(String.valueOf(strMaildirEntry))).append(fFolder[k].getName()).toString();
                            out.putNextEntry(new ZipEntry(strTempEntry));
                            readWriteFile(fFolder[k], out);
                        }

                }
            } else
            if(strFilename.equals("Maildir"))
            {
                strMaildirEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append(strFilename).append("/").toString();
                out.putNextEntry(new ZipEntry(strMaildirEntry));
                File fFolder[] = fUsersub[j].listFiles();
                for(int k = 0; k < fFolder.length; k++)
                    if(fFolder[k].isDirectory())
                    {
                        strFilename = fFolder[k].getName();
                        strFolderEntry = (new StringBuffer(String.valueOf(strMaildirEntry))).append(strFilename).append("/").toString();
                        out.putNextEntry(new ZipEntry(strFolderEntry));
                        if(bc.bEmail)
                        {
                            File fMail[] = fFolder[k].listFiles();
                            for(int n = 0; n < fMail.length; n++)
                                if(fMail[n].isFile())
                                {
                                    strFilename = fMail[n].getName();
                                    strTempEntry = (new StringBuffer(String.valueOf(strFolderEntry))).append(strFilename).toString();
                                    out.putNextEntry(new ZipEntry(strTempEntry));
                                    readWriteFile(fMail[n], out);
                                }

                        }
                    }

            }
        }

        // These entries use the same names as the account files skipped above for non-TXT auth, so
        // under these auth types the archive carries the store's copy in place of any file on
        // disk.
        if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER)
        {
            String strXML = null;
            UserAccount ua = new UserAccount();
            ua.mysqlInit(bc.domain, strUsername, false, null);
            strXML = ua.getXML();
            strTempEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append("account.xml").toString();
            out.putNextEntry(new ZipEntry(strTempEntry));
            out.write(strXML.getBytes());
            UserProfile up = new UserProfile();
            up.mysqlInit(bc.domain, strUsername);
            strXML = up.getXML();
            strTempEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append("profile.xml").toString();
            out.putNextEntry(new ZipEntry(strTempEntry));
            out.write(strXML.getBytes());
            UserSignature us = new UserSignature();
            us.mysqlInit(bc.domain, strUsername);
            strXML = us.getXML();
            strTempEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append("signature.xml").toString();
            out.putNextEntry(new ZipEntry(strTempEntry));
            out.write(strXML.getBytes());
        }
        // For LDAP the account comes from the directory, the profile still comes from mysqlInit,
        // and the signature is read from signature.xml in the user's own path.
        if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP)
        {
            String strXML = null;
            UserAccount ua = new UserAccount();
            ua.ldapInit(bc.domain, strUsername, false, null);
            strXML = ua.getXML();
            strTempEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append("account.xml").toString();
            out.putNextEntry(new ZipEntry(strTempEntry));
            out.write(strXML.getBytes());
            UserProfile up = new UserProfile();
            up.mysqlInit(bc.domain, strUsername);
            strXML = up.getXML();
            strTempEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append("profile.xml").toString();
            out.putNextEntry(new ZipEntry(strTempEntry));
            out.write(strXML.getBytes());
            UserSignature us = new UserSignature();
            String sPath = (new StringBuffer(String.valueOf(ua.getUserPath()))).append("signature.xml").toString();
            us.init(sPath);
            strXML = us.getXML();
            strTempEntry = (new StringBuffer(String.valueOf(strBaseEntry))).append("signature.xml").toString();
            out.putNextEntry(new ZipEntry(strTempEntry));
            out.write(strXML.getBytes());
        }
    }

    /**
     * Copies a file into the current zip entry in 512-byte chunks; out is left open so the caller
     * can start the next entry.
     */
    private void readWriteFile(File f, OutputStream out)
        throws IOException
    {
        byte buf[] = new byte[512];
        int n = 0;
        FileInputStream fin = new FileInputStream(f);
        do
        {
            if((n = fin.read(buf)) == -1)
                break;
            out.write(buf, 0, n);
        } while(true);
        fin.close();
    }

    /**
     * Writes the current zip entry to fout; in.read returns -1 at the end of the entry, not of the
     * archive, and in is left open so getNextEntry can move on.
     */
    private void readWriteFile(InputStream in, File fout)
        throws IOException
    {
        byte buf[] = new byte[512];
        int n = 0;
        FileOutputStream out = new FileOutputStream(fout);
        do
        {
            if((n = in.read(buf)) == -1)
                break;
            out.write(buf, 0, n);
        } while(true);
        out.close();
    }

    /**
     * Compares canonical paths after giving the base a trailing separator, so "/mail/ab" is not
     * taken as inside "/mail/a"; an entry such as "../x" resolves above the base and gives false.
     */
    private static boolean isInsideDir(File base, File f)
        throws IOException
    {
        String strBase = base.getCanonicalPath();
        if(!strBase.endsWith(File.separator))
            strBase = strBase + File.separator;
        return f.getCanonicalPath().startsWith(strBase);
    }

    /**
     * Extracts every entry into the mail directory, replacing existing files, then registers the
     * restored domains and replays user data into the auth store. Domains are collected from
     * top-level directory entries, so only those domains get the later domain-list and user steps.
     */
    public void restore(String strBackupFile)
        throws Exception
    {
        FileInputStream fin = new FileInputStream(strBackupFile);
        CheckedInputStream csumi = new CheckedInputStream(fin, new Adler32());
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(csumi));
        ArrayList alDomain = new ArrayList();
        // strMaildir ends with a separator, so entry names can be appended to it directly.
        String strMaildir = (new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))).append(System.getProperty("file.separator")).toString();
        File fMaildir = new File(strMaildir);
        ZipEntry ze;
        while((ze = zin.getNextEntry()) != null) 
        {
            String strEntryName = ze.getName();
            String strFilename = (new StringBuffer(String.valueOf(strMaildir))).append(strEntryName).toString();
            if(!System.getProperty("file.separator").equals("/"))
                strFilename = Util.replace(strFilename, "/", System.getProperty("file.separator"));
            File fTemp = new File(strFilename);
            // Entries whose resolved path falls outside the mail directory are skipped.
            if(!isInsideDir(fMaildir, fTemp))
                continue;
            if(ze.isDirectory())
            {
                // a top-level directory entry is a domain: clear it and remember its name
                if(strEntryName.indexOf("/") == strEntryName.length() - 1)
                {
                    // Entry "a.com/" has its only slash at index 5, which is length-1, so the
                    // domain directory is deleted with all its contents before restoring;
                    // "a.com/bob/" fails the test and is only created.
                    Util.deleteDir(fTemp);
                    alDomain.add(strEntryName.substring(0, strEntryName.length() - 1));
                }
                // mkdir makes a single level, so this relies on parent directories coming as
                // earlier entries, which is the order backup writes them in.
                fTemp.mkdir();
                continue;
            }
            fTemp.createNewFile();
            // The file's whole content is replaced by the entry's bytes.
            readWriteFile(zin, fTemp);
        }
        zin.close();
        csumi.close();
        fin.close();
        // The extracted meta_info sits at the mail directory root and is removed once extraction
        // ends.
        String strMeta_info = (new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))).append(System.getProperty("file.separator")).append("meta_info").toString();
        File fTemp = new File(strMeta_info);
        if(fTemp.exists())
            fTemp.delete();
        DomainList orgDL = new DomainList();
        orgDL.init(MailMain.s_config.getDomainsPath(), "");
        DomainList tempDL = null;
        Domain tempDomain = null;
        // For each restored domain, the first domain in its extracted domains.xml replaces any
        // same-named entry in the loaded list. The extracted domains.xml is then deleted so it
        // does not stay in the domain directory.
        for(int i = 0; i < alDomain.size(); i++)
        {
            String domainName = (String)alDomain.get(i);
            String domainsFile = (new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))).append(System.getProperty("file.separator")).append(domainName).append(System.getProperty("file.separator")).append("domains.xml").toString();
            tempDL = new DomainList();
            tempDL.init(domainsFile, "", "", true);
            if(tempDL.alDomain.size() > 0)
            {
                tempDomain = (Domain)tempDL.alDomain.get(0);
                if(orgDL.find(domainName) != null)
                    orgDL.remove(domainName);
                orgDL.alDomain.add(tempDomain);
            }
            fTemp = new File(domainsFile);
            if(fTemp.exists())
                fTemp.delete();
            // Under auth-center or LDAP the domain is also written to that store.
            if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER)
                tempDomain.mysqlSaveInsert(true);
            else
            if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP)
                tempDomain.ldapSaveInsert(true);
        }

        // Only the TXT auth type saves the merged list back to file; an exception here is ignored,
        // and the user pass still runs.
        if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_TXT)
            try
            {
                orgDL.save(null, "new");
            }
            catch(Exception exception) { }
        UserAccountList ual = null;
        UserAccount ua = null;
        UserSignature us = null;
        // Second pass: every user found under each restored domain directory has its profile saved
        // and its signature reloaded from the restored signature.xml.
        for(int i = 0; i < alDomain.size(); i++)
        {
            String domainName = (String)alDomain.get(i);
            tempDomain = orgDL.find(domainName);
            ual = new UserAccountList();
            ual.init(MailMain.s_config.getMailDirPath(), domainName, true, 2, "", -1, -1, -1);
            for(int k = 0; k < ual.alUserAccount.size(); k++)
            {
                ua = (UserAccount)ual.alUserAccount.get(k);
                ua.saveProfile(true, true);
                us = new UserSignature();
                us.init((new StringBuffer(String.valueOf(ua.getUserPath()))).append("signature.xml").toString());
                // Under auth-center the signature goes to the database and the three XML files,
                // which backup generated from the store, are removed from the user directory; the
                // other auth types save the signature back through us.save().
                if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER)
                {
                    us.mysqlSave();
                    fTemp = new File((new StringBuffer(String.valueOf(ua.getUserPath()))).append("account.xml").toString());
                    if(fTemp.exists())
                        fTemp.delete();
                    fTemp = new File((new StringBuffer(String.valueOf(ua.getUserPath()))).append("profile.xml").toString());
                    if(fTemp.exists())
                        fTemp.delete();
                    fTemp = new File((new StringBuffer(String.valueOf(ua.getUserPath()))).append("signature.xml").toString());
                    if(fTemp.exists())
                        fTemp.delete();
                } else
                if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP)
                    us.save();
                else
                    us.save();
            }

        }

    }

    /**
     * Opens a fixed archive path, reads ahead into a buffer, then steps through entries until
     * getNextEntry returns null; any exception is printed.
     */
    public static void main(String args[])
    {
        try
        {
            FileInputStream fin = new FileInputStream("e:\\temp\\tmbackup2006-03-22.zip");
            CheckedInputStream csumi = new CheckedInputStream(fin, new Adler32());
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(csumi));
            byte buf1[] = new byte[512];
            zin.read(buf1);
            do
            {
                ZipEntry ze;
                if((ze = zin.getNextEntry()) == null)
                    break;
                String s = ze.getName();
                s = ze.getComment();
                s = "";
            } while(true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
