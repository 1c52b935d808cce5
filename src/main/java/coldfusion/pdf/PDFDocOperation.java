/*
 * Runs document-level PDF actions such as reading, page deletion, encryption, saving, merging,
 * metadata, watermarks, DDX jobs and thumbnails through one lazily created PDFDocHandler. Most
 * actions follow the same path: load the source with readInternal, check the needed permission
 * through the handler's security handler when the action edits, change the document, then save to
 * the output path or hand the in-memory document back. Library failures are caught in a fixed
 * order, from specific to general, and rethrown as the nested PDFDocException subclasses, each
 * tagged with an action name such as "MERGE" and usually holding the partly processed document.
 * DDX jobs are different: the bundled schema's checksum is checked and the markup is validated
 * before input and output file maps go to the DDX executive, and per-output status is collected in
 * a Struct.
 */
package coldfusion.pdf;

import coldfusion.image.Image;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Struct;
import coldfusion.util.Utils;
import coldfusion.xml.XmlIOException;
import coldfusion.xml.XmlProcessor;

import com.adobe.agl.util.ULocale;
import com.adobe.internal.ddxm.Executive;
import com.adobe.internal.ddxm.ValidationException;
import com.adobe.internal.ddxm.io.Document;
import com.adobe.internal.pdfm.PDFM7Factory;
import com.adobe.internal.pdftoolkit.core.cos.PDFCore;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFParseException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityAuthorizationException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.permissionprovider.PermissionProvider;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.core.types.ASDate;
import com.adobe.internal.pdftoolkit.pdf.document.PDFCatalog;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocumentInfo;
import com.adobe.internal.pdftoolkit.pdf.document.PDFEncryptionType;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveIncrementalOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveLinearOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFVersion;
import com.adobe.internal.pdftoolkit.pdf.interactive.PDFViewerPreferences;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.services.formflattener.FormFlattener;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMOptions;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMService;
import com.adobe.internal.pdftoolkit.services.permissions.PermissionsManager;
import com.adobe.internal.pdftoolkit.services.security.SecurityKeyPassword;
import com.adobe.internal.pdftoolkit.services.security.StandardEncryptionPermissions;
import com.adobe.service.ddxm.client.Environment;
import com.adobe.service.ddxm.client.Output;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.jsp.PageContext;
import javax.xml.bind.JAXBException;

import org.jpedal.exception.PdfException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class PDFDocOperation
{
  /**
   * Shared by every action on this instance; it is only reached through getPdfDocHandler, which
   * creates it on first use.
   */
  private PDFDocHandler pdfDoc;
  // expected checksum of the bundled DDX schema
  private static long ddxHash = 136368944L;
  /**
   * Read only by processDDX, which uses it to choose the DDX engine's log level.
   */
  private Logger logger = CFLogs.APPLICATION_LOG;
  
  /**
   * Creates the handler on the first call and returns the same one afterwards, so all actions on
   * this object share its state.
   */
  public PDFDocHandler getPdfDocHandler()
  {
    if (this.pdfDoc == null) {
      this.pdfDoc = new PDFDocHandler();
    }
    return this.pdfDoc;
  }
  
  /**
   * Loads a document with readInternal's two flags both false and returns it open; nothing is
   * written.
   */
  public PDFDocument read(String password, Object source)
  {
    try
    {
      return getPdfDocHandler().readInternal(password, source, false, false);
    } catch (PDFInvalidDocumentException e) {
      // For a path source the name-bearing exception is used so the failing file can be reported;
      // byte arrays and other sources get the plain variant.
      if ((source instanceof String)) {
        throw new PDFInvallidDocumentNameException(this, "READ", e, (String)source);
      }
      throw new PDFInvallidDocumentException(this, "READ", e);

    }
    catch (PDFSecurityAuthorizationException pdfSex)
    {
      // Only this action reports an authorization failure as an incorrect password; the editing
      // actions report PDFSecurityException as an unauthorised operation instead.
      throw new PDFIncorrectPasswordException(this, "READ", pdfSex);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "READ", pdfEx);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "READ", pdfEx);
    } 
  }
  
  /**
   * Deletes the pages named by the page spec and returns the changed document whether or not it
   * was also saved to outputPDFFileName.
   */
  public PDFDocument deletePage(String outputPDFFileName, Object source, String page, String password)
  {

    PDFDocument pdfDocument = null;
    try
    {
      boolean useRaf = false;
      // The last readInternal flag is true only when the output overwrites the source path,
      // compared ignoring case; for example source "C:/a.pdf" with output "c:/A.PDF" sets it,
      // while a byte-array source never does.
      if (((source instanceof String)) && 
        (((String)source).equalsIgnoreCase(outputPDFFileName))) {
        useRaf = true;
      }
      pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);


      // The check runs after loading, so a refusal can still carry the loaded document in the
      // exception.
      if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_DELETE))
      {

        throw new PDFUnAuthorisedOperationException("DELETEPAGES", pdfDocument);
      }

      getPdfDocHandler().deletePagesInternal(pdfDocument, page);

      // With no output name nothing is saved and the caller only gets the edited in-memory
      // document.
      if (outputPDFFileName != null)
        getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
    }
    catch (PDFInvalidDocumentException e)
    {
      if ((source instanceof String)) {
        throw new PDFInvallidDocumentNameException(this, "DELETEPAGES", e, (String)source, pdfDocument);
      }
      throw new PDFInvallidDocumentException(this, "DELETEPAGES", e, pdfDocument);
    }
    catch (PDFSecurityException pdfSex) {
      throw new PDFUnAuthorisedOperationException("DELETEPAGES", pdfSex, pdfDocument);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "DELETEPAGES", pdfEx, pdfDocument);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "DELETEPAGES", pdfEx, pdfDocument);
    }

    return pdfDocument;
  }
  
  /**
   * Encrypts the source with new or existing passwords and permissions. It returns null after
   * saving to a file, or a reopened copy of the encrypted document when no file is given.
   */
  public PDFDocument protect(String outputPDFFileName, Object source, String password, String permission, String newOwnerPWDStr, String newUserPWDStr, String encryptionMethod)
  {
    PDFDocument pdfDocument = null;
    try {
      // Becomes true only when no new owner password is supplied, and is passed through to encrypt
      // unchanged.
      boolean ignorePerm = false;
      boolean useRaf = false;
      if (((source instanceof String)) && 
        (((String)source).equalsIgnoreCase(outputPDFFileName))) {
        useRaf = true;
      }
      pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);

      if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.DOC_SECURE))
      {

        throw new PDFUnAuthorisedOperationException("PROTECT", pdfDocument);
      }

      // A missing owner password is replaced by the document's current one. ignorePerm is set
      // before the lookup, so it stays true even if the lookup throws and the password stays null.
      if (newOwnerPWDStr == null) {
        try {
          ignorePerm = true;
          newOwnerPWDStr = new String(SecurityKeyPassword.newInstance(pdfDocument).getOwnerPassword());
        }
        catch (Exception ex)
        {
        }
      }

      // Same fallback for the user password, but this branch does not touch ignorePerm.
      if (newUserPWDStr == null) {
        try {
          newUserPWDStr = new String(SecurityKeyPassword.newInstance(pdfDocument).getUserPassword());
        }
        catch (Exception ex)
        {
        }
      }
      // encrypt may return null, and the save options below are chosen from that result.
      SecurityLock securityLock = getPdfDocHandler().getPdfDocSecurityHandler().encrypt(pdfDocument, newOwnerPWDStr, newUserPWDStr, encryptionMethod, permission, ignorePerm);



      PDFSaveFullOptions saveFullOptions = null;

      if (securityLock != null)
        saveFullOptions = PDFSaveFullOptions.newInstance(securityLock);
      else {
        saveFullOptions = PDFSaveFullOptions.newInstance();
      }
      // Unlike deletePage, this branch returns null once the file is written.
      if (outputPDFFileName != null) {
        getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, saveFullOptions);
        return null;

      }
      else
      {
        // The document is serialised and read back so the returned object is the encrypted form
        // rather than the pre-encryption one.
        byte[] savedBytes = getPdfDocHandler().writeDocument(pdfDocument, saveFullOptions);

        // The reopen uses the owner password when one is known, otherwise the user password. For
        // example, with only a new user password "u" and no existing owner password, "u" is used.
        String newOpenPass = null;
        if (newOwnerPWDStr != null)
          newOpenPass = newOwnerPWDStr;
        else {
          newOpenPass = newUserPWDStr;
        }

        pdfDocument = getPdfDocHandler().readInternal(newOpenPass, savedBytes, false, false);
      }




    }
    catch (PDFInvalidDocumentException e)
    {
      if ((source instanceof String)) {
        throw new PDFInvallidDocumentNameException(this, "PROTECT", e, (String)source, pdfDocument);
      }
      throw new PDFInvallidDocumentException(this, "PROTECT", e, pdfDocument);
    }
    catch (PDFSecurityException pdfSex) {
      throw new PDFUnAuthorisedOperationException("PROTECT", pdfSex, pdfDocument);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "PROTECT", pdfEx, pdfDocument);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "PROTECT", pdfEx, pdfDocument);
    }

    return pdfDocument;
  }

  /**
   * Saves the source to outputPDFFileName, optionally flattening form fields and changing the PDF
   * version first; readInternal's last flag is true here for every source.
   */
  public void write(String outputPDFFileName, Object source, String password, String saveOption, String version, boolean flatten)
  {
    try
    {
      PDFDocument pdfDocument = getPdfDocHandler().readInternal(password, source, false, true);


      // Flattening needs an interactive form; without one the document is closed and
      // PDFWriteFlattenException is raised before anything is written.
      if (flatten) {
        PDFInteractiveForm pdfinteractiveform = pdfDocument.getInteractiveForm();
        if (pdfinteractiveform == null) {
          pdfDocument.close();
          throw new PDFWriteFlattenException(this, "flatten", "WRITE");
        }
        int formType = PDFForm.determineFormType(pdfDocument);
        // For XML forms the current data XML is parsed into a struct, turned into form parameters,
        // and used to regenerate field appearances, so the flattener has appearances built from
        // that data.
        if (formType == PDFForm.XML_FORM) {
          pdfinteractiveform.setNeedAppearances(true);
          XFADataXMLGenerator pdfDataObject = new XFADataXMLGenerator(pdfDocument);
          Map dataStruct = XFAXMLtoCFStruct.parseXMLtoCF(pdfDataObject.getOldDataXML());
          pdfDataObject.buildFormParamsListFromDataFileStruct(dataStruct, new Vector());
          pdfDataObject.storeInFormParamsMap();
          pdfDataObject.setAllPDFFieldAppearance();
        }

        // Flattens with the PDFM7Factory font set and the root locale, after any XML form
        // appearances above have been rebuilt.
        FormFlattener.flattenDocument(pdfDocument, PDFM7Factory.getPdfFontSet(), ULocale.ROOT);






      }





      // The version string is resolved to a supported PDFVersion and applied before saving; an
      // unsupported string fails in that lookup.
      if (version != null) {
        pdfDocument.setToSaveVersion(PDFVersion.getSupportedInstance(version));
      }

      // A null option or "FULL" gives a full save, while "LINEAR" and "INCREMENTAL" choose those
      // modes, ignoring case. Any other value matches no branch, so nothing is written.
      if ((saveOption == null) || ("FULL".equalsIgnoreCase(saveOption)))
      {
        getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
      }
      else if ("LINEAR".equalsIgnoreCase(saveOption)) {
        getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveLinearOptions.newInstance());
      }
      else if ("INCREMENTAL".equalsIgnoreCase(saveOption)) {
        getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveIncrementalOptions.newInstance());
      }




    }
    catch (PDFInvalidDocumentException e)
    {
      if ((source instanceof String)) {
        throw new PDFInvallidDocumentNameException(this, "WRITE", e, (String)source);
      }
      throw new PDFInvallidDocumentException(this, "WRITE", e);
    }
    catch (PDFSecurityException pdfSex) {
      throw new PDFUnAuthorisedOperationException("WRITE", pdfSex);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "WRITE", pdfEx);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "WRITE", pdfEx);
    }
  }
  
  /**
   * Merges one source into mainPDF and returns the document that now holds the merged pages, which
   * may be the source rather than mainPDF.
   */
  public PDFDocument merge(PDFDocument mainPDF, Object source, String password, String page, boolean keepBookmark, boolean stopOnError)
  {
    // A null source leaves the running result unchanged, so callers can feed values one by one.
    if (source == null)
      return mainPDF;
    PDFDocument pdfDocument = null;
    PMMOptions pmmOptions;
    // The bookmark flag chooses between options that keep everything and options that keep nothing
    // for every PMMService call below.
    if (keepBookmark) {
      pmmOptions = PMMOptions.newInstanceAll();


    }
    else
    {


      pmmOptions = PMMOptions.newInstanceNone();
    }
    try
    {
      if (mainPDF != null) {
        pdfDocument = getPdfDocHandler().readInternal(password, source, false, false);
        // A source with a form, merged whole, becomes the new base: mainPDF's pages are inserted
        // into it and it replaces mainPDF, so its form objects stay in the result.
        if ((pdfDocument.getInteractiveForm() != null) && (page == null)) {
          PMMService pmmServiceMain = new PMMService(pdfDocument);
          pmmServiceMain.insertPages(mainPDF, null, null, pmmOptions);
          mainPDF = pdfDocument;
        }
        else {
          // Otherwise the source's pages are appended to mainPDF; with a page spec only those
          // pages are first extracted into a new document and then appended.
          PMMService pmmServiceMain = new PMMService(mainPDF);
          if (page == null) {
            pmmServiceMain.appendPages(pdfDocument, null, pmmOptions);
          } else {
            PDFPage[] pageList = getPdfDocHandler().getPagesInternal(pdfDocument, page);
            PMMService pmmService = new PMMService(pdfDocument);
            pmmServiceMain.appendPages(pmmService.extractPages(pageList, pmmOptions, PDFOpenOptions.newInstance()), null, pmmOptions);
          }
        }
      }
      else
      {
        // With no base yet, the source (or the pages extracted from it) becomes the base for later
        // calls.
        pdfDocument = getPdfDocHandler().readInternal(password, source, false, false);
        if (page != null) {
          PDFPage[] pageList = getPdfDocHandler().getPagesInternal(pdfDocument, page);
          PMMService pmmService = new PMMService(pdfDocument);
          mainPDF = pmmService.extractPages(pageList, pmmOptions, PDFOpenOptions.newInstance());
        } else {
          mainPDF = pdfDocument;
        }
      }
    } catch (PDFInvalidDocumentException e) {
      // When stopOnError is false an invalid source is dropped without error and the earlier
      // mainPDF is returned, so the merge can continue with the next file.
      if (stopOnError) {
        if ((source instanceof String)) {
          throw new PDFInvallidDocumentNameException(this, "MERGE", e, (String)source, pdfDocument);
        }
        throw new PDFInvallidDocumentException(this, "MERGE", e, pdfDocument);
      }
    }
    catch (PDFSecurityException pdfSex) {
      throw new PDFUnAuthorisedOperationException("MERGE", pdfSex, pdfDocument);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "MERGE", pdfEx, pdfDocument);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "MERGE", pdfEx, pdfDocument);
    }
    
    return mainPDF;
  }
  
  /**
   * Merges one source or each string of a String[] in array order, with stopOnError true, then
   * adds document info if none exists and saves when an output name is given.
   */
  public PDFDocument merge(String outputPDFFileName, PDFDocument mainPDF, Object source, String password, String page, boolean keepBookmark)
  {
    // Each element is merged into the result of the previous one. For example, ["a.pdf","b.pdf"]
    // with no base makes a.pdf the base and then appends b.pdf.
    if ((source instanceof String[])) {
      String[] sourceArray = (String[])source;
      for (int i = 0; i < sourceArray.length; i++) {
        mainPDF = merge(mainPDF, sourceArray[i], password, page, keepBookmark, true);
      }



    }
    else
    {


      mainPDF = merge(mainPDF, source, password, page, keepBookmark, true);
    }

    try
    {
      // A merged result with no info dictionary gets one whose creation and modification dates are
      // both set to the current time.
      PDFDocumentInfo documentInfo = mainPDF.getDocumentInfo();
      if (documentInfo == null) {
        documentInfo = PDFDocumentInfo.newInstance(mainPDF);
        documentInfo.setCreationDate(new ASDate());
        documentInfo.setModificationDate(new ASDate());
        mainPDF.setDocumentInfo(documentInfo);
      }
      if (outputPDFFileName != null)
        getPdfDocHandler().writeDocument(outputPDFFileName, mainPDF, PDFSaveFullOptions.newInstance());
    } catch (PDFInvalidDocumentException e) {
      if ((source instanceof String)) {
        throw new PDFInvallidDocumentNameException(this, "MERGE", e, (String)source, mainPDF);
      }
      throw new PDFInvallidDocumentException(this, "MERGE", e, mainPDF);
    }
    catch (PDFSecurityException pdfSex) {
      throw new PDFUnAuthorisedOperationException("MERGE", pdfSex, mainPDF);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "MERGE", pdfEx, mainPDF);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "MERGE", pdfEx, mainPDF);
    }

    return mainPDF;
  }
  
  /**
   * Merges every regular file in a directory, in the chosen order, into mainPDF and optionally
   * saves the result.
   */
  public PDFDocument merge(String outputPDFFileName, PDFDocument mainPDF, File directory, String order, boolean ascending, String password, boolean keepBookmark, boolean stopOnError, String page)
  {
    File[] fileList = directory.listFiles();


    // Only an empty listing is rejected here; a directory holding only subdirectories passes and
    // is caught by the null check below.
    if (fileList.length == 0) {
      throw new PDFEmptyDirectoryException(this, directory.getAbsolutePath());
    }
    // Sorting happens before merging, so the merge order follows the chosen sort.
    sortFile(order, fileList, ascending);
    for (int i = 0; i < fileList.length; i++) {
      // Subdirectories are skipped; each file is merged with the caller's stopOnError, so invalid
      // files may be dropped silently.
      if (fileList[i].isFile()) {
        mainPDF = merge(mainPDF, fileList[i].getPath(), password, page, keepBookmark, stopOnError);
      }
    }
    try
    {
      // A null result here means no file was merged, for example when every file was invalid and
      // stopOnError was false.
      if (mainPDF == null) {
        throw new PDFInvallidDocumentException(this, "MERGE", mainPDF);
      }
      PDFDocumentInfo documentInfo = mainPDF.getDocumentInfo();
      if (documentInfo == null) {
        documentInfo = PDFDocumentInfo.newInstance(mainPDF);
        documentInfo.setCreationDate(new ASDate());
        documentInfo.setModificationDate(new ASDate());
        mainPDF.setDocumentInfo(documentInfo);
      }
      if (outputPDFFileName != null)
        getPdfDocHandler().writeDocument(outputPDFFileName, mainPDF, PDFSaveFullOptions.newInstance());
    } catch (PDFInvalidDocumentException e) {
      throw new PDFInvallidDocumentException(this, "MERGE", e, mainPDF);
    }
    catch (PDFSecurityException pdfSex) {
      throw new PDFUnAuthorisedOperationException("MERGE", pdfSex, mainPDF);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "MERGE", pdfEx, mainPDF);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "MERGE", pdfEx, mainPDF);
    }

    return mainPDF;
  }

  /**
   * Sorts the array in place, by modification time when order is "TIME" (any case) and by pathname
   * otherwise.
   */
  private void sortFile(String order, File[] fileList, boolean ascending)
  {
    if ("TIME".equalsIgnoreCase(order))
    {
      // Exchange sort: each position i receives the extreme of the remaining entries. Ascending
      // times [30,10,20] become [10,30,20] after i=0 and [10,20,30] after i=1.
      for (int i = 0; i < fileList.length; i++)
        for (int j = i + 1; j < fileList.length; j++)
        {
          if (ascending) {
            if (fileList[j].lastModified() < fileList[i].lastModified()) {
              File tempFile = fileList[j];
              fileList[j] = fileList[i];
              fileList[i] = tempFile;
            }
          }
          else if (fileList[j].lastModified() > fileList[i].lastModified()) {
            File tempFile = fileList[j];
            fileList[j] = fileList[i];
            fileList[i] = tempFile;
          }
        }
    }
    else {
      // Files compare by abstract pathname, so the order is lexicographic by path, with case
      // handling defined by the platform.
      Arrays.sort(fileList);
      if (!ascending) {
        // Arrays.asList is backed by the array, so reversing the list reverses fileList itself.
        Collections.reverse(Arrays.asList(fileList));
      }
    }
  }
  
  /**
   * Builds a Struct of metadata, viewer preferences, page count, encryption type and permissions;
   * readInternal's last flag is true.
   */
  public Struct getInfo(Object source, String password, boolean fromWrapper)
  {
    PDFDocument pdfDocument = null;
    try {
      pdfDocument = getPdfDocHandler().readInternal(password, source, false, true);
      Struct result = new Struct();
      PDFDocumentInfo documentInfo = pdfDocument.getDocumentInfo();
      PDFCatalog catalog = pdfDocument.requireCatalog();
      PDFViewerPreferences pref = pdfDocument.getViewerPreferences();

      // Unencrypted documents report every permission as allowed; encrypted ones read the
      // permissions from the security permission provider.
      StandardEncryptionPermissions encryptPerms = pdfDocument.isEncrypted() ? StandardEncryptionPermissions.newInstance(PermissionsManager.newInstance(pdfDocument).getPermissionProvider(PermissionProvider.SECURITY)) : StandardEncryptionPermissions.newInstanceAll();

      // FilePath holds the path only for string sources, and "" for documents passed as objects or
      // bytes.
      if ((source instanceof String)) {
        result.put("FilePath", source);
      } else {
        result.put("FilePath", "");
      }
      boolean nullDocInfo = false;
      if (documentInfo == null)
        nullDocInfo = true;
      // Each info field becomes "" when the dictionary is missing or that entry is null, so every
      // key is present in the result.
      result.put("Title", (nullDocInfo) || (documentInfo.getTitle() == null) ? "" : documentInfo.getTitle());
      result.put("Author", (nullDocInfo) || (documentInfo.getAuthor() == null) ? "" : documentInfo.getAuthor());
      result.put("Subject", (nullDocInfo) || (documentInfo.getSubject() == null) ? "" : documentInfo.getSubject());
      result.put("Keywords", (nullDocInfo) || (documentInfo.getKeywords() == null) ? "" : documentInfo.getKeywords());
      result.put("Created", (nullDocInfo) || (documentInfo.getCreationDate() == null) ? "" : documentInfo.getCreationDate().toString());
      result.put("Modified", (nullDocInfo) || (documentInfo.getModificationDate() == null) ? "" : documentInfo.getModificationDate().toString());
      result.put("Application", (nullDocInfo) || (documentInfo.getCreator() == null) ? "" : documentInfo.getCreator());
      result.put("Producer", (nullDocInfo) || (documentInfo.getProducer() == null) ? "" : documentInfo.getProducer());
      result.put("Properties", (nullDocInfo) || (documentInfo.getCustomProperties() == null) ? "" : documentInfo.getCustomProperties().toString());
      result.put("Trapped", (nullDocInfo) || (documentInfo.getTrapped() == null) ? "" : documentInfo.getTrapped());
      // This is the version the file was read with, not one set for saving.
      result.put("Version", pdfDocument.getOriginalVersion() == null ? "" : pdfDocument.getOriginalVersion().toString());
      // Without viewer preferences, every preference key is still added with "".
      if (pref != null) {
        result.put("ShowDocumentsOption", pref.getPageMode().toString());
        result.put("FitToWindow", pref.getFitWindow() ? "yes" : "no");
        result.put("HideMenubar", pref.getHideMenubar() ? "yes" : "no");
        result.put("HideToolbar", pref.getHideToolbar() ? "yes" : "no");
        result.put("HideWindowUI", pref.getHideWindowUI() ? "yes" : "no");
        result.put("ShowWindowsOption", pref.getDisplayDocTitle() ? "Docuent Title" : "File Name");
        result.put("CenterWindowOnScreen", pref.getCenterWindow() ? "yes" : "no");
      } else {
        result.put("ShowDocumentsOption", "");
        result.put("FitToWindow", "");
        result.put("HideMenubar", "");
        result.put("HideToolbar", "");
        result.put("HideWindowUI", "");
        result.put("ShowWindowsOption", "");
        result.put("CenterWindowOnScreen", "");
      }
      // TotalPages comes from the page tree, which requirePages needs to be present.
      result.put("TotalPages", new Integer(pdfDocument.requirePages().getNumPages()));

      // Password maps to "Password Security", PKI to "Certificate Security" and Other to "Adobe
      // Policy Server"; any other type keeps "No Security".
      PDFEncryptionType encryption = pdfDocument.getEncryptionType();
      String strEncryptType = "No Security";
      if (encryption == PDFEncryptionType.Password)
        strEncryptType = "Password Security";
      else if (encryption == PDFEncryptionType.PKI)
        strEncryptType = "Certificate Security";
      else if (encryption == PDFEncryptionType.Other) {
        strEncryptType = "Adobe Policy Server";
      }
      result.put("Encryption", strEncryptType);

      // Printing reflects the low-quality print permission only.
      result.put("Printing", encryptPerms.mayPrintLow() ? "Allowed" : "Not Allowed");
      result.put("ChangingDocument", encryptPerms.mayModify() ? "Allowed" : "Not Allowed");
      result.put("DocumentAssembly", encryptPerms.mayAssemble() ? "Allowed" : "Not Allowed");
      result.put("CopyContent", encryptPerms.mayCopy() ? "Allowed" : "Not Allowed");
      result.put("ContentExtraction", encryptPerms.mayExtract() ? "Allowed" : "Not Allowed");
      result.put("Commenting", encryptPerms.mayAdd() ? "Allowed" : "Not Allowed");
      result.put("FillingForm", encryptPerms.mayFill() ? "Allowed" : "Not Allowed");
      result.put("Secure", encryptPerms.maySecure() ? "Allowed" : "Not Allowed");
      // Signing is decided by the handler's security check for signature fill-in, not by the
      // encryption permissions used above.
      result.put("Signing", getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.SIGNATURE_FILLIN) ? "Allowed" : "Not Allowed");


      result.put("Language", catalog.getLang() == null ? "" : catalog.getLang());

      result.put("PageLayout", catalog.getPageLayout() == null ? "" : catalog.getPageLayout().getName().asString());

      return result;
    }
    catch (PDFParseException pdfEx) {
      // Parse failures are reported as generic operation errors; this handler comes first so the
      // later, broader ones do not take them.
      throw new PDFOperationException(this, "GETINFO", pdfEx);
    }
    catch (PDFInvalidDocumentException e) {
      if ((source instanceof String)) {
        throw new PDFInvallidDocumentNameException(this, "GETINFO", e, (String)source);
      }
      throw new PDFInvallidDocumentException(this, "GETINFO", e);
    }
    catch (PDFSecurityException pdfSex) {
      throw new PDFUnAuthorisedOperationException("GETINFO", pdfSex);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "GETINFO", pdfEx);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "GETINFO", pdfEx);
    }
    finally {
      // Only documents opened here from a path are closed, and only when the call is not made for
      // a wrapper; errors on close are ignored and the result is already built.
      if (((source instanceof String)) && (pdfDocument != null) && (!fromWrapper)) {
        try {
          pdfDocument.close();
        } catch (Exception ex) {}
      }
    }
  }
  
  /**
   * Copies the Title, Author, Subject, Keywords, Created, Modified and Trapped values from
   * infoStruct into the document info. It returns null after saving to a file, or a reopened copy
   * otherwise.
   */
  public PDFDocument setInfo(String outputPDFFileName, Object source, String password, Struct infoStruct)
  {
    PDFDocument pdfDocument = null;
    try {
      boolean useRaf = false;
      if (((source instanceof String)) && 
        (((String)source).equalsIgnoreCase(outputPDFFileName))) {
        useRaf = true;
      }
      pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
      // Editing the info needs the document-modify permission.
      if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.DOC_MODIFY))
      {

        throw new PDFUnAuthorisedOperationException("SETINFO", pdfDocument);
      }
      // A document without an info dictionary gets a new one, which is attached by setDocumentInfo
      // below.
      PDFDocumentInfo documentInfo = pdfDocument.getDocumentInfo();
      if (documentInfo == null)
      {
        documentInfo = PDFDocumentInfo.newInstance(pdfDocument);
      }
      // Values are cast to String, so each present entry must be a string.
      String title = (String)infoStruct.get("Title");
      String author = (String)infoStruct.get("Author");
      String subject = (String)infoStruct.get("Subject");
      String keywords = (String)infoStruct.get("Keywords");

      String created = (String)infoStruct.get("Created");
      String modified = (String)infoStruct.get("Modified");
      String trapped = (String)infoStruct.get("Trapped");
      // Null or empty values leave the existing entry unchanged, so this method cannot clear a
      // field.
      if ((title != null) && (!"".equals(title)))
        documentInfo.setTitle(title);
      if ((author != null) && (!"".equals(author)))
        documentInfo.setAuthor(author);
      if ((subject != null) && (!"".equals(subject)))
        documentInfo.setSubject(subject);
      if ((keywords != null) && (!"".equals(keywords)))
        documentInfo.setKeywords(keywords);
      // Date strings are parsed by ASDate; a parse failure reaches the PDFParseException handler
      // and becomes PDFSetInfoInvalidModException.
      if ((created != null) && (!"".equals(created))) {
        documentInfo.setCreationDate(new ASDate(created));
      }
      if ((modified != null) && (!"".equals(modified))) {
        documentInfo.setModificationDate(new ASDate(modified));
      }
      if ((trapped != null) && (!"".equals(trapped))) {
        documentInfo.setTrapped(trapped);
      }

      pdfDocument.setDocumentInfo(documentInfo);

      if (outputPDFFileName != null) {
        getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
        return null;

      }
      else
      {


        // Without an output file the document is saved to bytes and reopened with the original
        // password, and that copy is returned.
        byte[] savedBytes = getPdfDocHandler().writeDocument(pdfDocument, PDFSaveFullOptions.newInstance());
        pdfDocument = getPdfDocHandler().readInternal(password, savedBytes, false, false);
      }



    }
    catch (PDFParseException cpe)
    {
      throw new PDFSetInfoInvalidModException(this, "SETINFO", cpe, pdfDocument);
    }
    catch (PDFInvalidDocumentException e)
    {
      if ((source instanceof String)) {
        throw new PDFInvallidDocumentNameException(this, "SETINFO", e, (String)source, pdfDocument);
      }
      throw new PDFInvallidDocumentException(this, "SETINFO", e, pdfDocument);
    }
    catch (PDFSecurityException pdfSex)
    {
      throw new PDFUnAuthorisedOperationException("SETINFO", pdfSex, pdfDocument);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "SETINFO", pdfEx, pdfDocument);
    }
    catch (IOException pdfEx)
    {
      throw new PDFOperationException(this, "SETINFO", pdfEx, pdfDocument);
    }

    return pdfDocument;
  }
  
  /**
   * Removes watermarks from the pages in the page spec after checking the page-modify permission,
   * and returns the document whether or not it was saved.
   */
  public PDFDocument removeWatermark(String outputPDFFileName, Object source, String password, String page, boolean stopOnError)
  {
    PDFDocument pdfDocument = null;
    try {
      boolean useRaf = false;
      if (((source instanceof String)) && 
        (((String)source).equalsIgnoreCase(outputPDFFileName))) {
        useRaf = true;
      }
      pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
      if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_MODIFY))
      {

        throw new PDFUnAuthorisedOperationException("REMOVEWATERMARK", pdfDocument);
      }
      // stopOnError is passed to the handler, which decides how per-page failures are treated.
      getPdfDocHandler().removeWatermark(pdfDocument, page, stopOnError);
      if (outputPDFFileName != null) {
        getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
      }
    }
    catch (PDFInvalidDocumentException e) {
      if ((source instanceof String)) {
        throw new PDFInvallidDocumentNameException(this, "REMOVEWATERMARK", e, (String)source, pdfDocument);
      }
      throw new PDFInvallidDocumentException(this, "REMOVEWATERMARK", e, pdfDocument);
    }
    catch (PDFSecurityException pdfSex) {
      throw new PDFUnAuthorisedOperationException("REMOVEWATERMARK", pdfSex, pdfDocument);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "REMOVEWATERMARK", pdfEx, pdfDocument);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "REMOVEWATERMARK", pdfEx, pdfDocument);
    }

    return pdfDocument;
  }
  
  /**
   * Resolves the DDX argument, checks that the bundled schema's checksum matches ddxHash,
   * validates the DDX against it, and returns the resolved path or the inline markup.
   */
  public static String validateDDX(String ddxFile, PageContext pageContext)
  {
    ddxFile = getDDXFile(ddxFile, pageContext);
    // The schema is loaded through the thread's context class loader.
    URL resource = Thread.currentThread().getContextClassLoader().getResource("coldfusion/pdf/coldfusion_ddx.xsd");


    byte[] tempFile = null;
    try {
      // The buffer is sized from the resource's reported content length.
      tempFile = new byte[resource.openConnection().getContentLength()];
      InputStream is = resource.openStream();
      int offset = 0;
      int numRead = 0;
      // read may return fewer bytes than asked for, so the loop continues until the buffer is full
      // or the stream ends.
      while ((offset < tempFile.length) && ((numRead = is.read(tempFile, offset, tempFile.length - offset)) >= 0))
      {
        offset += numRead;
      }
      is.close();
    } catch (IOException io) {
    }
    long hashcode = Utils.getByteArrayCheckSum(tempFile);

    // refuse to validate against a schema that has been altered
    if (ddxHash != hashcode) {
      throw new PDFInvalidXSDException();
    }
    if (!validate(ddxFile)) {
      throw new PDFInvalidDDXException(ddxFile);
    }
    return ddxFile;
  }


  /**
   * Validates a DDX path or inline markup against its schema and returns the helper's parse
   * status.
   */
  private static boolean validate(String ddx)
  {
    // The helper is both the entity resolver and the error handler, so it records whether parsing
    // succeeded.
    DDXHelper helper = new DDXHelper();
    Reader reader = XmlProcessor.getXMLReader(ddx);
    try {
        XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        parser.setEntityResolver(helper);
        parser.setErrorHandler(helper);
        // External general and parameter entities are turned off, so such references in the DDX
        // are not loaded.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // DTD validation, schema validation and full schema checking are all on.
        parser.setFeature("http://xml.org/sax/features/validation", true);
        parser.setFeature("http://apache.org/xml/features/validation/schema", true);
        parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
        parser.parse(new InputSource(reader));
      }
      catch (SAXException e) {}catch (IOException ie) {
        throw new XmlIOException(ie);
      }

    // A SAXException is caught and ignored, so the outcome depends only on the status the helper
    // recorded.
    return helper.isParseStatus();
  }

  /**
   * Turns each struct value into a File with a full path, in the struct's iteration order.
   */
  private File[] getFiles(Struct filePath, PageContext pageContext)
  {
    int size = filePath.size();
    File[] files = new File[size];
    Iterator itr = filePath.entrySet().iterator();
    Map.Entry entry;
    int count = 0;
    // getKeys walks the same struct the same way, so files[i] pairs with keys[i] as long as the
    // struct is not changed in between.
    while (itr.hasNext()) {
      entry = (Map.Entry)itr.next();
      files[(count++)] = new File(Utils.getFileFullPath((String)entry.getValue(), pageContext, true));
    }
    return files;
  }




  /**
   * Returns the struct's keys in the same iteration order getFiles uses.
   */
  private String[] getKeys(Struct filePath)
  {
    int size = filePath.size();
    String[] keys = new String[size];
    Iterator itr = filePath.entrySet().iterator();
    Map.Entry entry;
    int count = 0;
    while (itr.hasNext()) {
      entry = (Map.Entry)itr.next();
      keys[(count++)] = ((String)entry.getKey());
    }
    return keys;
  }

  /**
   * Every output key starts as "failed"; populateResult replaces it only on success or with an
   * error message.
   */
  private Struct initResult(Struct filePath)
  {
    Struct result = new Struct();
    Iterator itr = filePath.entrySet().iterator();
    Map.Entry entry;
    while (itr.hasNext()) {
      entry = (Map.Entry)itr.next();
      result.put(entry.getKey(), "failed");
    }
    return result;
  }

  /**
   * Wraps each input file as a DDX Document named by its key, which is the name the DDX uses to
   * refer to it.
   */
  private Map getDDXMap(String[] keys, File[] files) {
    Map map = new HashMap();
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], new Document(keys[i], files[i]));
    }
    return map;
  }

  /**
   * Maps each output key to the file that populateResult writes.
   */
  private Map getOutputMap(String[] keys, File[] files)
  {
    Map map = new HashMap();
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], files[i]);
    }
    return map;
  }

  /**
   * Copies the DDX text line by line, rewriting every case variant of each input and output key to
   * the key's exact spelling.
   */
  private InputSource getInputSource(Reader ddxStream, String[] inputKeys, String[] outputKeys)
  {
    try {
      BufferedReader brDDX = new BufferedReader(ddxStream);

      StringBuffer ddxText = new StringBuffer();
      String strLine;
      while ((strLine = brDDX.readLine()) != null) {
        // normalise the case of the input and output keys used in the DDX
        for (int i = 0; i < inputKeys.length; i++) {
          // Each key is put into the regex without quoting, so it matches as a pattern, not as
          // literal text. For example, key "Doc1" turns "doc1" or "DOC1" anywhere in the line into
          // "Doc1".
          strLine = strLine.replaceAll("(?i)" + inputKeys[i], inputKeys[i]);
        }
        for (int i = 0; i < outputKeys.length; i++) {
          strLine = strLine.replaceAll("(?i)" + outputKeys[i], outputKeys[i]);
        }




        // readLine strips line terminators, so a newline is added back after each line.
        ddxText.append(strLine).append('\n');
      }

      // The rewritten text is parsed from memory, so the original reader is only consumed, never
      // reread.
      StringReader inStr = new StringReader(ddxText.toString());
      return new InputSource(inStr);
    } catch (IOException ioe) {
      throw new PDFOperationException(this, "PROCESSDDX", ioe);
    }
  }

  /**
   * Writes each named output document from the DDX run to its mapped file and marks it
   * "successful", then overwrites entries for any reported errors.
   */
  private void populateResult(Struct result, Output output, Map outputKeyMap)
  {
    FileOutputStream fos = null;
    Map outputMap = output.getDocuments();

    Iterator i = outputMap.values().iterator();
    try {
      while (i.hasNext()) {
        Object obj = i.next();
        if ((obj instanceof Document)) {
          String strName = ((Document)obj).getName();

          // The lookup upper-cases the document name, so it only finds outputs whose keys are
          // stored in upper case.
          File outputFile = (File)outputKeyMap.get(strName.toUpperCase());
          if (outputFile != null) {
            fos = new FileOutputStream(outputFile);
            Document out = (Document)outputMap.get(strName);
            // The status is set before the bytes are written; an IOException after this still ends
            // the method through the catch below.
            result.put(strName, "successful");

            // An output held as bytes is written directly; otherwise its backing file is copied in
            // 1000-byte chunks.
            if (out.isAByteArray()) {
              fos.write(out.getBytes());
            } else {
              FileInputStream fis = new FileInputStream(out.getFile());
              byte[] buffer = new byte[1000];

              for (int count = fis.read(buffer); count != -1; count = fis.read(buffer)) {
                fos.write(buffer, 0, count);
              }
              fis.close();
            }
            fos.close();
          }
        }
      }

      // Each error key is set to "failed: " plus the error's localized message, replacing any
      // earlier status for that key.
      if (output.getThrowables().size() != 0) {
        Iterator itr = output.getThrowables().entrySet().iterator();
        Map.Entry entry;
        while (itr.hasNext()) {
          entry = (Map.Entry)itr.next();

          result.put(entry.getKey(), "failed: " + ((Exception)entry.getValue()).getLocalizedMessage());
        }
      }

    }
    catch (IOException ioe)
    {
      throw new PDFOperationException(this, "PROCESSDDX", ioe);
    }
  }

  /**
   * Resolves ddxFile as a path first and falls back to treating it as inline DDX.
   */
  public static String getDDXFile(String ddxFile, PageContext pageContext)
  {
    String fullPath = Utils.getFileFullPath(ddxFile, pageContext, true);
    // An existing path that is a directory is rejected; an existing file is returned as its full
    // path.
    if (new File(fullPath).exists()) {
      File file = new File(fullPath);
      if (file.isDirectory())
        throw new PDFFileNotFoundException("ddxfile", ddxFile);
    }
    else {
      // not a file, so it must be inline DDX markup
      if (ddxFile.indexOf("\"http://ns.adobe.com/DDX/1.0/\"") == -1) {
        throw new PDFFileNotFoundException("ddxfile", ddxFile);
      }

      return ddxFile;
    }
    return fullPath;
  }
  
  /**
   * Runs a DDX job: validates the DDX, builds input documents and output targets from the two
   * structs, executes it, and returns per-output status keyed by output name.
   */
  public Struct processDDX(String ddxFile, Struct inputFilesPath, Struct outputFilesPath, PageContext pageContext)
  {
    ddxFile = validateDDX(ddxFile, pageContext);
    Reader ddxStream = null;
    Struct result = null;
    try {
      Executive exec = new Executive();

      // Values in both structs are resolved to full paths; keys become the document names used in
      // the DDX.
      File[] inputFiles = getFiles(inputFilesPath, pageContext);
      File[] outputFiles = getFiles(outputFilesPath, pageContext);

      String[] inputKeys = getKeys(inputFilesPath);
      String[] outputKeys = getKeys(outputFilesPath);

      Map inputMap = getDDXMap(inputKeys, inputFiles);
      Map outputKeyMap = getOutputMap(outputKeys, outputFiles);
      // All outputs are marked failed before running, so an output the job does not produce keeps
      // that status.
      result = initResult(outputFilesPath);

      InputSource is;
      // The same namespace test as getDDXFile decides whether ddxFile is a path to open or the
      // markup itself.
      if (ddxFile.indexOf("\"http://ns.adobe.com/DDX/1.0/\"") == -1) {
        ddxStream = new FileReader(new File(ddxFile));
        is = getInputSource(ddxStream, inputKeys, outputKeys);
      } else {
        ddxStream = new StringReader(ddxFile);
        is = getInputSource(ddxStream, inputKeys, outputKeys);
      }

      Environment env = new Environment();
      // With failOnError false, per-output failures come back in the Output's throwables instead
      // of aborting the run, and populateResult records them.
      env.setFailOnError(false);
      // The engine logs at FINER only when the application log has debug enabled; otherwise at
      // SEVERE.
      if (this.logger.isDebugEnabled())
        env.setLogLevel(Level.FINER);
      else {
        env.setLogLevel(Level.SEVERE);
      }
      Output output = exec.execute(is, inputMap, env);



      populateResult(result, output, outputKeyMap);
    }
    catch (FileNotFoundException fnf) {
      // A missing file here, for example the DDX path opened by FileReader, becomes
      // PDFStructFNFException.
      throw new PDFStructFNFException(this, fnf);
    }
    catch (JAXBException e) {
      // Binding and validation errors from the executive are both reported as an invalid DDX for
      // the given path or markup.
      throw new PDFInvalidDDXException(ddxFile);
    }
    catch (ValidationException e) {
      throw new PDFInvalidDDXException(ddxFile);
    }
    catch (IOException ioe)
    {
      throw new PDFOperationException(this, "PROCESSDDX", ioe);
    }
    finally {
      // The reader is closed whether or not the job succeeded; errors on close are ignored.
      try {
        ddxStream.close();
      }
      catch (Exception ex) {}
    }

    return result;
  }
  
  /**
   * Stamps the first page of the copyFrom PDF onto the pages in the page spec of the source, after
   * checking the page-modify permission, and returns the source document.
   */
  public PDFDocument addWatermark(String outputPDFFileName, Object source, String password, String page, String copyFrom, boolean foreground, int opacity, int[] position, int rotation, boolean showOnPrint)
  {
    PDFDocument pdfDocument = null;
    PDFDocument stampDocument = null;
    try {
      // The inner handler reports invalid-document errors from the main source with the source
      // name; the outer handler below attributes later ones to copyFrom.
      try {
        boolean useRaf = false;
        if (((source instanceof String)) && 
          (((String)source).equalsIgnoreCase(outputPDFFileName))) {
          useRaf = true;
        }
        pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
        if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_MODIFY))
        {

          throw new PDFUnAuthorisedOperationException("ADDWATERMARK", pdfDocument);
        }
      }
      catch (PDFInvalidDocumentException e) {
        if ((source instanceof String)) {
          throw new PDFInvallidDocumentNameException(this, "ADDWATERMARK", e, (String)source, pdfDocument);
        }
        throw new PDFInvallidDocumentException(this, "ADDWATERMARK", e, pdfDocument);
      }

      // The watermark PDF is opened with the same password as the source and with readInternal's
      // last flag true.
      stampDocument = getPdfDocHandler().readInternal(password, copyFrom, false, true);

      // A watermark PDF with no pages closes both documents and raises PDFCopyFromNoPageException.
      if (stampDocument.requirePages().getNumPages() < 1) {
        stampDocument.close();
        pdfDocument.close();
        throw new PDFCopyFromNoPageException(this, "ADDWATERMARK", "copyfrom", copyFrom);
      }
      // Only page index 0 of the watermark PDF is used.
      getPdfDocHandler().addWatermark(pdfDocument, page, stampDocument.requirePages().getPage(0), foreground, opacity, position, rotation, showOnPrint);



      if (outputPDFFileName != null)
        getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
    }
    catch (PDFInvalidDocumentException e) {
      throw new PDFInvallidDocumentNameException(this, "ADDWATERMARK", e, copyFrom, pdfDocument);
    }
    catch (PDFSecurityException pdfSex) {
      throw new PDFUnAuthorisedOperationException("ADDWATERMARK", pdfSex, pdfDocument);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "ADDWATERMARK", pdfEx, pdfDocument);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "ADDWATERMARK", pdfEx, pdfDocument);
    }
    finally {
      // The watermark PDF is closed on every path, while the stamped document is returned to the
      // caller still open.
      try {
        if (stampDocument != null)
          stampDocument.close();
      }
      catch (Exception ex) {
      }
    }
    return pdfDocument;
  }
  
  /**
   * Adds an image or rich-text watermark to the pages in the page spec and returns the document
   * whether or not it was saved.
   */
  public PDFDocument addWatermark(String outputPDFFileName, Object source, String password, String page, Image image, boolean foreground, int opacity, int[] position, int rotation, boolean showOnPrint, String richText, double height, double width)
  {
    PDFDocument pdfDocument = null;
    try {
      boolean useRaf = false;
      if (((source instanceof String)) && 
        (((String)source).equalsIgnoreCase(outputPDFFileName))) {
        useRaf = true;
      }
      pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
      if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_MODIFY))
      {

        throw new PDFUnAuthorisedOperationException("ADDWATERMARK", pdfDocument);
      }
      // When richText is null the image is used; otherwise the text is used with the given height
      // and width and the image is ignored.
      if (richText == null) {
        getPdfDocHandler().addWatermark(pdfDocument, page, image, foreground, opacity, position, rotation, showOnPrint);

      }
      else
      {
        getPdfDocHandler().addWatermark(pdfDocument, page, richText, foreground, opacity, position, rotation, showOnPrint, height, width);
      }


      if (outputPDFFileName != null)
        getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
    }
    catch (PDFInvalidDocumentException e) {
      if ((source instanceof String)) {
        throw new PDFInvallidDocumentNameException(this, "ADDWATERMARK", e, (String)source, pdfDocument);
      }
      throw new PDFInvallidDocumentException(this, "ADDWATERMARK", e, pdfDocument);
    }
    catch (PDFSecurityException pdfSex) {
      throw new PDFUnAuthorisedOperationException("ADDWATERMARK", pdfSex, pdfDocument);
    }
    catch (PDFException pdfEx) {
      throw new PDFOperationException(this, "ADDWATERMARK", pdfEx, pdfDocument);
    }
    catch (IOException pdfEx) {
      throw new PDFOperationException(this, "ADDWATERMARK", pdfEx, pdfDocument);
    }

    return pdfDocument;
  }


  /**
   * Renders pages from the page spec as image files in destination, with the given prefix, format
   * and scaling.
   */
  public void thumbnail(Object source, String password, String destination, String imagePrefix, String format, String pages, int scaling, boolean transparent, boolean hires, PageContext pageContext)
    throws PDFDocException
  {
    try
    {
      // Wrapper and PDFCore sources are turned into bytes first; other sources reach extractImages
      // unchanged.
      source = getSourceAsByte(source, password);

      getPdfDocHandler().extractImages(source, password, destination, imagePrefix, format, pages, scaling, transparent, hires);
    }
    catch (PDFUnAuthorisedOperationException e)
    {
      // Unauthorised errors are rethrown as they are; this handler must stay before the
      // PDFDocException one because that class is its superclass.
      throw e;
    }
    catch (PDFDocException e) {
      // A handler error whose cause is a jpedal PdfException is reported as an invalid document;
      // other handler errors become operation errors.
      if ((e.getCause() instanceof PdfException)) {
        throw new PDFInvallidDocumentException(this, "THUMBNAIL", e);
      }
      throw new PDFOperationException(this, "THUMBNAIL", e);
    }
    catch (Exception e) {
      throw new PDFOperationException(this, "THUMBNAIL", e);
    }
  }

  /**
   * Reads wrapper and PDFCore sources and saves them to bytes with null save options; paths and
   * byte arrays are returned unchanged.
   */
  public Object getSourceAsByte(Object source, String password)
    throws PDFException, IOException
  {
    if (((source instanceof PDFDocWrapper)) || ((source instanceof PDFCore))) {
      PDFDocument pdfDocument = getPdfDocHandler().readInternal(password, source, false, true);
      source = getPdfDocHandler().writeDocument(pdfDocument, null);
    }
    return source;
  }

  /**
   * General failure for an action. Action holds the name passed by the caller, such as "PROTECT",
   * and Cause holds the wrapped exception's localized message, copied when the exception is built.
   */
  public static class PDFOperationException extends PDFDocException
  {
    public String Action;
    public String Cause;

    PDFOperationException(PDFDocOperation enclosing, String action, Throwable ex, PDFDocument pdfDocument)
    {
      super(ex, pdfDocument);

      this.Action = action;
      this.Cause = ex.getLocalizedMessage();
    }
    PDFOperationException(PDFDocOperation enclosing, String action, Throwable ex) {
      super(ex);
      this.Action = action;
      this.Cause = ex.getLocalizedMessage();
    }
  }

  /**
   * Raised only by read, when opening fails with a security authorization error.
   */
  public static class PDFIncorrectPasswordException extends PDFDocException {
    public String Action;

    PDFIncorrectPasswordException(PDFDocOperation enclosing, String action, Throwable ex) {
      super(ex);

      this.Action = action;
    }
  }

  /**
   * Raised for an unreadable or invalid document when no file name is reported; the constructor
   * without a cause is used when a directory merge produced no document.
   */
  public static class PDFInvallidDocumentException extends PDFDocException {
    public String Action;

    PDFInvallidDocumentException(PDFDocOperation enclosing, String action, Throwable ex, PDFDocument pdfDocument)
    {
      super(ex, pdfDocument);

      this.Action = action;
    }
    PDFInvallidDocumentException(PDFDocOperation enclosing, String action, Throwable ex) {
      super(ex);

      this.Action = action;
    }
    PDFInvallidDocumentException(PDFDocOperation enclosing, String action, PDFDocument pdfDocument) {
      super(pdfDocument);

      this.Action = action;
    }
  }

  /**
   * Raised by setInfo when a supplied value, such as a date string, fails to parse.
   */
  public static class PDFSetInfoInvalidModException extends PDFDocException
  {
    public String Action;

    PDFSetInfoInvalidModException(PDFDocOperation enclosing, String action, Throwable ex, PDFDocument pdfDocument)
    {
      super(ex, pdfDocument);

      this.Action = action;
    }
  }

  /**
   * Invalid-document error for a path source; file holds that path, or the copyFrom path when the
   * watermark PDF is at fault.
   */
  public static class PDFInvallidDocumentNameException extends PDFDocException {
    public String Action;
    public String file;

    PDFInvallidDocumentNameException(PDFDocOperation enclosing, String action, Throwable ex, String name, PDFDocument pdfDocument)
    {
      super(ex, pdfDocument);
      this.Action = action;
      this.file = name;
    }
    PDFInvallidDocumentNameException(PDFDocOperation enclosing, String action, Throwable ex, String name) {
      super(ex);
      this.Action = action;
      this.file = name;
    }
  }
  /**
   * Raised both when a permission check refuses an action and when the library raises a security
   * exception; the constructors differ only in whether a cause and a document are attached.
   */
  public static class PDFUnAuthorisedOperationException extends PDFDocException {
    public String Action;

    PDFUnAuthorisedOperationException(String action, Throwable ex, PDFDocument pdfDocument) {
      super(ex, pdfDocument);
      this.Action = action;
    }
    PDFUnAuthorisedOperationException(String action, Throwable ex) {
      super(ex);
      this.Action = action;
    }
    PDFUnAuthorisedOperationException(String action) {
      this.Action = action;
    }
    PDFUnAuthorisedOperationException(String action, PDFDocument pdfDocument) {
      super(pdfDocument);
      this.Action = action;
    }
  }

  /**
   * Raised by write when flattening is requested for a document without an interactive form; the
   * caller passes "flatten" and "WRITE".
   */
  public static class PDFWriteFlattenException extends PDFDocException {
    public String attrName = null;

    public String actionName = null;

    public PDFWriteFlattenException(PDFDocOperation enclosing, String attrName, String actionName) {
      this.attrName = attrName;
      this.actionName = actionName;
    }
  }
  /**
   * Raised by addWatermark when the copyFrom PDF has no pages; attrValue holds the copyFrom path.
   */
  public static class PDFCopyFromNoPageException extends PDFDocException {
    public String attrName = null;
    public String actionName = null;
    public String attrValue = null;

    public PDFCopyFromNoPageException(PDFDocOperation enclosing, String attrName, String actionName, String attrValue)
    {
      this.attrName = attrName;
      this.actionName = actionName;
      this.attrValue = attrValue;
    }
  }

  /**
   * Raised by the directory merge for an empty directory; attrName and actionName are fixed, and
   * attrValue is the absolute path.
   */
  public static class PDFEmptyDirectoryException extends PDFDocException { public String attrName;
    public String actionName;
    public String attrValue;

    public PDFEmptyDirectoryException(PDFDocOperation enclosing, String attrValue) { this.attrName = "directory";
      this.actionName = "merge";
      this.attrValue = attrValue;
    }
  }

  /**
   * attrValue holds the DDX path or the inline markup that failed validation or execution.
   */
  public static class PDFInvalidDDXException extends PDFDocException
  {
    public String attrValue = null;

    public PDFInvalidDDXException(String attrValue)
    {
      this.attrValue = attrValue;
    }
  }

  /**
   * Wraps a file-not-found error from processDDX; attrValue is set to null.
   */
  public static class PDFStructFNFException extends PDFDocException { public String attrValue;

    public PDFStructFNFException(PDFDocOperation enclosing, Exception ex) {
      super(ex);

      this.attrValue = null;
    }
  }

  /**
   * Raised by validateDDX when the bundled schema's checksum differs from ddxHash.
   */
  public static class PDFInvalidXSDException extends PDFDocException
  {
  }
}
