/*
 * Helpers for a JCR/Sling content repository and the local disk: classifying paths by extension or
 * node type, finding and reading assets, copying repository files to disk, unpacking zip archives,
 * and uploading DITA output back as assets. copyDirToDisk walks folders and hands each file node
 * to copyFileToDisk, which reads its binary through getContentNode. copyDitaFilesToServer walks a
 * disk folder and runs each topic or map through logValidationResults before creating or revising
 * the matching asset. It collects every message in a caller-supplied buffer. The class-wide
 * uploadCount is shared by all upload runs and is reset only when a top-level call finishes
 * saving.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.profiles.SaxParser;
import com.adobe.fmdita.servlets.ValidateHandler;
import com.day.cq.dam.api.Asset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    /**
     * Counts assets created since the last reset; copyDitaFilesToServer saves the session whenever
     * it reaches a multiple of 1000 and zeroes it after its top-level save.
     */
    private static int uploadCount = 0;
    /**
     * Platform line separator that starts every entry appended to the validation buffer.
     */
    static String lineSeparator = System.getProperty("line.separator");
    
    protected static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Returns true only for an existing dam:Asset with a known mime type; any exception, including
     * one from a null adaptation, yields false.
     */
    public static boolean isImageFile(String path, ResourceResolver resolver) {
        try {
            String mimeTypeProp = "jcr:content/metadata/dc:format";
            String mimeType = "";
            
            Resource res = resolver.getResource(path);
            if (res == null)
                return false;
            
            Node node = res.adaptTo(Node.class);

            if (!node.isNodeType("dam:Asset"))
                return false;
                    
            Asset asset = res.adaptTo(Asset.class);
            mimeType = asset.getMimeType();

            // Falls back to the dc:format metadata property when the asset reports no mime type.
            if ((mimeType == null || mimeType.trim().equals("")) && node.hasProperty(mimeTypeProp)) {
                mimeType = node.getProperty(mimeTypeProp).getString();
            }

            if (mimeType == null || mimeType.trim().equals("")) {
                return false;
            }

            // The extension check only runs once a non-empty mime type is found, so an asset named
            // x.png with no mime type at all still returns false.
            if (mimeType.startsWith("image/")
                    || FileUtils.isImageFileExtension(path))
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Case-sensitive suffix tests, so "photo.JPG" is not matched; the same holds for the other
     * extension checks below.
     */
    public static boolean isImageFileExtension(String path) {
        return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")
                || path.endsWith(".bmp") || path.endsWith(".svg") || path.endsWith(".ico")
                || path.endsWith(".gif");
    }

    public static boolean isVideoFileExtension(String path) {
        return path.endsWith(".avi") || path.endsWith(".flv") || path.endsWith(".wmv")
                || path.endsWith(".mov") || path.endsWith(".mp4") || path.endsWith(".mkv")
                || path.endsWith(".webm");
    }

    public static boolean isAudioFileExtension(String path) {
        return path.endsWith(".pcm") || path.endsWith(".wav") || path.endsWith(".aiff")
                || path.endsWith(".mp3") || path.endsWith(".aac") || path.endsWith(".ogg")
                || path.endsWith(".wma") || path.endsWith(".flac") || path.endsWith(".alac");
    }

    public static boolean isDitaTopicExtension(String path) {
        return (path.endsWith(".dita") || path.endsWith(".xml"));
    }

    public static boolean isDitaMapExtension(String path) {
        return (path.endsWith(".ditamap"));
    }

    public static boolean isDitamapOrBookmapExtension(String path) {
        return (path.endsWith(".ditamap") || path.endsWith(".bookmap"));
    }

    /**
     * Unlike the other extension checks, a null path returns false here instead of failing.
     */
    public static boolean isFrameMakerDocument(String path) {
        return path != null && (path.endsWith(".fm") || path.endsWith(".book"));
    }

    /**
     * Reads the boolean fmdita-dita-template flag from the asset's jcr:content; an empty path, a
     * missing node or property, or a repository error all give false.
     */
    public static boolean isDitaTemplate(String assetPath, Session session) {
        Boolean isDitaTemplate = false;
        try {
            if (StringUtils.isEmpty(assetPath) || !session.nodeExists(assetPath))
                return false;

            Node node = session.getNode(assetPath);
            if (node.hasNode("jcr:content")
                    && node.getNode("jcr:content")
                            .hasProperty("fmdita-dita-template")) {

                isDitaTemplate = node.getNode("jcr:content")
                        .getProperty("fmdita-dita-template").getBoolean();
            }
        } catch (RepositoryException e) {
            log.warn("Error: while accessing node {}", assetPath);
        }
        return isDitaTemplate;
    }

    public static boolean isFolder(String primaryType) {
        return (primaryType.equals("nt:folder")
                || primaryType.equals("sling:Folder")
                || primaryType.equals("sling:OrderedFolder"));
    }

    /**
     * Depth-first search that appends to fileNames the path of each dam:Asset whose lowercased
     * name ends with extension, joining paths with ";". For example, starting from null and
     * finding a.ditamap then b.ditamap gives "/x/a.ditamap;/x/b.ditamap". Because the name is
     * lowercased, the extension must be given in lowercase to match. Any exception ends the search
     * and returns what was gathered so far.
     */
    public static String findFilesWithExtension(
            String rootPath, String extension, String fileNames, 
            String excludePaths, Session session) {
        try {
            Node rootNode = session.getNode(rootPath);
            String primaryType = rootNode.getProperty("jcr:primaryType").getString();

            // An excluded node is skipped together with everything beneath it, since recursion
            // stops here.
            if (isPathExcluded(rootNode.getPath(), excludePaths)) {
                return fileNames;
            }
            
            if (primaryType.equals("dam:Asset")
                    && (rootNode.getName().toLowerCase().endsWith(extension))) {
                if (fileNames == null) {
                    fileNames = rootNode.getPath();
                } else {
                    fileNames += ";" + rootNode.getPath();
                }
            } else if (rootNode.hasNodes()) {
                NodeIterator iter = rootNode.getNodes();
                while (iter.hasNext()) {
                    Node next = iter.nextNode();
                    primaryType = rootNode.getProperty("jcr:primaryType").getString();
                    if (primaryType.equals("nt:folder")
                            || primaryType.equals("sling:Folder")
                            || primaryType.equals("sling:OrderedFolder")) {
                        // the root is a folder, hence recursively check each of its children.
                        fileNames = findFilesWithExtension(rootNode.getPath() + "/" + next.getName(), extension,
                                fileNames, excludePaths, session);
                    }
                }
            }
        } catch (Exception e) {
        }
        return fileNames;
    }

    /**
     * Matches the path exactly against each ";"-separated entry, so "/content/dam/a" excludes only
     * that node and not "/content/dam/ab"; null means nothing is excluded.
     */
    private static Boolean isPathExcluded(String path, String excludedPaths) {
        if (excludedPaths == null) {
            return false;
        }

        String[] excludedPathList = MiscUtils.split(excludedPaths, ";");
        for (String excludedPath : excludedPathList) {
            if (path.equals(excludedPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors the folder tree under topNode onto disk: file and asset nodes are copied, folder
     * nodes are descended into, and other node types are ignored; a repository error ends the walk
     * silently.
     */
    public static void copyDirToDisk(String baseRepoPath, Node topNode, String diskBasePath) {
        try {
            NodeIterator itr = topNode.getNodes();
            while (itr.hasNext()) {
        
                Node node = itr.nextNode();
                String primaryType = node.getProperty("jcr:primaryType").getString();
                if (primaryType.equals("dam:Asset") || primaryType.equals("nt:file")) {
                    FileUtils.copyFileToDisk(baseRepoPath, node, diskBasePath);
                } else if (primaryType.equals("sling:OrderedFolder")
                        || primaryType.equals("nt:folder")
                        || primaryType.equals("sling:Folder")) {
                    copyDirToDisk(baseRepoPath, node, diskBasePath);
                }
            }
        } catch (RepositoryException e1) {
        }
    }

    /**
     * Writes the node's binary to diskBasePath joined with its path relative to baseRepoPath,
     * creating parent directories first; errors are logged and the stream is always closed.
     */
    public static void copyFileToDisk(String baseRepoPath, Node node, String diskBasePath) {
        InputStream content = null;
        try {
            Node contentNode = getContentNode(node);
            if (contentNode == null) {
                throw new ApplicationException("Unable to get binary stream for " + node.getPath());
            }
            content = contentNode.getProperty("jcr:data").getBinary().getStream();
            
            String fullRepoPath = node.getPath();
            String relPath = PathUtils.getRelativePath(baseRepoPath, fullRepoPath);
            String diskFullPath = FilenameUtils.concat(diskBasePath, relPath);
            new File(Paths.get(diskFullPath).getParent().toString()).mkdirs();
            // Files.copy without options fails if the target exists, so any earlier copy is
            // removed first.
            Files.deleteIfExists(Paths.get(diskFullPath));
            Files.copy(content, Paths.get(diskFullPath));
        } catch (Exception e) {
            log.warn("Error: copying files to disk", e);
        } finally {
            MiscUtils.silentCloseInputStream(content);
        }
    }
    
    /**
     * Uploads every .dita and .ditamap file under dir to the same relative path under
     * repoBasePath. It recurses into subdirectories with isTopFolder false, so the banner and the
     * final save happen once. When an asset already exists and createRev is set, a revision is
     * made and its original rendition replaced; otherwise a new asset is created and counted.
     * Failures are recorded in validationBuffer and the walk continues.
     */
    public static void copyDitaFilesToServer(
            File dir,
            String diskBasePath, 
            String repoBasePath, 
            ResourceResolver resourceResolver, 
            boolean createRev,
            boolean isTopFolder,
            StringBuffer validationBuffer,
            SaxParser parser) {
       
        if (!dir.exists()) {
            return;
        }

        Session session = resourceResolver.adaptTo(Session.class);
        if (isTopFolder) {
            validationBuffer.append(lineSeparator + "================================================================"
                + lineSeparator 
                + "UPLOADING AND VALIDATING OUTPUT FILES"
                + lineSeparator 
                + "================================================================");
        }
        

        if (dir.isDirectory() && dir.list() != null) {
            for (String childFileName : dir.list()) {
                File child = new File(dir, childFileName);

                if (child.isFile()) {
                    if (childFileName.endsWith(".dita") || childFileName.endsWith(".ditamap")) {

                        // This stream stays unread during validation, which opens its own stream,
                        // so the upload below still receives the whole file.
                        try (InputStream content = new FileInputStream(child.getAbsolutePath());) {

                            String fullPath = child.getAbsolutePath();

                            String relPath = PathUtils.getRelativePath(diskBasePath, fullPath);

                            // Repository paths use "/" on every platform, so the joined disk-style
                            // path is converted to forward slashes.
                            String ditaAssetPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(repoBasePath, relPath));

                            // validate first, then upload the file
                            logValidationResults(child, ditaAssetPath, session, validationBuffer, parser);

                            Resource resource = resourceResolver.getResource(ditaAssetPath);
                            String mimeType = com.adobe.aem.guides.common.NodeUtils.getMimeType(session, ditaAssetPath);

                            // Only newly created assets increment uploadCount; revising an
                            // existing asset does not.
                            if (resource != null && createRev) {
                                Asset asset = resource.adaptTo(Asset.class);
                                asset.createRevision("", "");
                                asset.addRendition("original", content, mimeType);
                            } else {
                                NodeUtils.createAssetWithIdUpdateEnabled(ditaAssetPath, content, mimeType, false, resourceResolver);
                                uploadCount++;

                                // Saves mid-walk to keep pending changes bounded, for example when
                                // uploadCount reaches 1000, 2000 and so on.
                                if (uploadCount % 1000 == 0) {
                                    session.save();
                                }
                            }
                        } catch (Exception e) {
                            validationBuffer.append(lineSeparator 
                                    + "Failed while uploading output file " + child.getName());
                        }
                    }
                } else {
                    copyDitaFilesToServer(new File(dir, childFileName), 
                            diskBasePath, 
                            repoBasePath, 
                            resourceResolver, 
                            createRev, 
                            false, 
                            validationBuffer, parser);
                }
            }
        }

        // The top-level call saves whatever remains and resets the shared counter, so the next run
        // counts from zero.
        if (isTopFolder) {
            try {
                session.save();
                uploadCount = 0;
            } catch (Exception e) {
                validationBuffer.append(lineSeparator + "Failed while saving the uploaded output files");
            }
            
        }
    }
    

    private static void logValidationResults(File child, 
            String ditaAssetPath, 
            Session session, 
            StringBuffer validationBuffer,
            SaxParser parser) {
        try {
            ValidateHandler handler = new ValidateHandler(true, true, false);
            TitleParser tp = new TitleParser();

            parser.setContentHandler(tp);
            parser.setErrorHandler(handler);
            try (InputStream content = new FileInputStream(child.getAbsolutePath())) {
                parser.parse(content);
            }

            String title = tp.getTitle();
            String message = handler.getMessage();
            
            JSONArray problems = new JSONArray(message);
            
            if (problems.length() == 0) {
                validationBuffer.append(lineSeparator + "Validation results for output file " + child.getName() + " titled '" + title + "' : Validation Successful.");
                
            } else {
                validationBuffer.append(lineSeparator + "Validation results for output file " + child.getName() + " titled '" + title + "' : Validation Failed.");
                for (int i = 0; i < problems.length(); i++) {
                    JSONObject problem = problems.getJSONObject(i);
                    validationBuffer.append(lineSeparator + "\t\t" + problem.getString("type") + " at line " + problem.getInt("line") + ", column " + problem.getInt("column") + " : "  + problem.getString("message"));
                }
            }
        } catch (Exception e) {
            validationBuffer.append(lineSeparator + "Failed while logging validation results for output file " + child.getName());
        }
    }
    
    /**
     * Returns the node holding jcr:data: the node's own jcr:content when it carries the binary
     * directly, else the jcr:content of the original rendition; null when neither exists or on a
     * repository error.
     */
    public static Node getContentNode(Node node) {
        try {
            if (node.hasNode("jcr:content") &&  node.getNode("jcr:content").hasProperty("jcr:data")) {
                return node.getNode("jcr:content");
            } else if (node.hasNode("jcr:content/renditions/original/jcr:content")) {
                return node.getNode("jcr:content/renditions/original/jcr:content");
            } else {
                return null;
            }
        } catch (RepositoryException e) {
            return null;
        }
    }

    /**
     * A path with no node falls back to the file's base name, e.g. "/a/b/topic.dita" gives
     * "topic"; a null path or a repository error gives null.
     */
    public static String getDocumentTitle(String path, Session session) {
        try {
            if (path == null) {
                return null;
            }
            
            if (session.nodeExists(path)) {
                Node node = session.getNode(path);
                return getDocumentTitle(node);
            } else {
                return FilenameUtils.getBaseName(path);
            }
        } catch (RepositoryException e) {
            log.warn("Error: Failed to get document title for {}", path, e);
        }
        return null;
    }

    /**
     * Prefers a non-empty fmditaTitle on jcr:content and otherwise uses the node name without its
     * extension; a repository error returns null.
     */
    public static String getDocumentTitle(Node node) {
        try {
            if (node.hasNode("jcr:content") && node.getNode("jcr:content").hasProperty("fmditaTitle")) {
                String title = NodeUtils.getStringProperty(node.getNode("jcr:content"), "fmditaTitle", "");
                return title.equals("") ? PathUtils.getNodeNameWithoutExtension(node.getPath()) : title;
            } else {
                return PathUtils.getNodeNameWithoutExtension(node.getPath());
            }
        } catch (RepositoryException e) {
        }
        return null;
    }

	/**
	 * Extracts zipFile into outputFolder after first force-deleting whatever the folder already
	 * holds. It returns false if an entry points outside the folder, a directory cannot be
	 * created, or any I/O error occurs; entries written before the failure remain on disk.
	 */
	public static boolean unZipIt(String zipFile, String outputFolder) {
		boolean unzipped = true;

		byte[] buffer = new byte[1024];

		try {
			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
				// create output directory if it doesn't exist
				File folder = new File(outputFolder);
				if (!folder.exists()) {
					folder.mkdirs();

				} else {
					// clean up output directory if it already exists
					for(File file: folder.listFiles()) {
						FileDeleteStrategy.FORCE.delete(file);
					}
				}

				// get the zipped file list entry
				ZipEntry ze = zis.getNextEntry();

				while (ze != null) {
					String fileName = ze.getName();

					// The check below appends a separator so sibling folders fail it: for folder
					// /tmp/out, entry "../out2/x" resolves to /tmp/out2/x, which starts with
					// "/tmp/out" but not with "/tmp/out/".
					File newFile = new File(outputFolder + File.separator + fileName);
					// reject entries that would be written outside the output folder
					if (!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
						throw new IOException("Zip entry is outside of the target folder: " + fileName);
					}

					// A directory entry, such as "topics/", is created as a directory; any other
					// entry, such as "topics/README", is written as a file.
					if (ze.isDirectory()) {
						if (!newFile.exists()) {					
							log.info("Create dir " + newFile.getAbsolutePath());
							boolean success = newFile.mkdirs();
							if (!success) {
								log.warn("Error: Could not create directory for {}", fileName);
								return false;
							}
						}
					} else {
						log.debug("file unzip : " + newFile.getAbsoluteFile());

						// Parent directories are made first because an archive may list a file
						// before its directory entry, or without one.
						new File(newFile.getParent()).mkdirs();

						processNewFile(buffer, zis, newFile);
					}

					ze = zis.getNextEntry();
				}

				zis.closeEntry();
				log.info("Done Unzipping the file");

			}
		} catch (IOException ex) {
			unzipped = false;
			ex.printStackTrace();
		}
		return unzipped;
	}

	/**
	 * Copies the current entry's bytes into newFile in chunks of at most buffer.length; the loop
	 * ends when read returns -1 at the end of the entry.
	 */
	private static void processNewFile(byte[] buffer, ZipInputStream zis, File newFile) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(newFile)) {

			int len;
			while ((len = zis.read(buffer)) > 0) {

				fos.write(buffer, 0, len);
			}

		}
	}

	/**
     * unpack: will unzip the incoming IDML file
     * 
     * @param sourceIDML The IDML file to be unzipped
     * @param destDir The location to unzip to
     */
    public static void unpack(File sourceIDML, File destDir) {
        // Unlike unZipIt, existing contents of destDir are kept and overwritten only where an
        // entry has the same name. Errors are logged rather than returned, and extraction stops at
        // the first failing entry.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        byte[] buffer = new byte[1024];

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(sourceIDML))) {
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {
                String fileName = ze.getName();
                File newFile = new File(destDir + File.separator + fileName);
                // reject entries that would be written outside the destination folder
                if (!newFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry is outside of the target folder: " + fileName);
                }

                log.info("Unzipping to " + newFile.getAbsolutePath());
                // create all non exists folders
                // else you will hit FileNotFoundException for compressed folder
                new File(newFile.getParent()).mkdirs();

                // A directory entry is created as a directory, any other entry is written as a file
                // after its parent directories are created.
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    processNewFile(buffer, zis, newFile);
                }

                zis.closeEntry();

                ze = zis.getNextEntry();
            }

            zis.closeEntry();
        } catch (IOException e) {
            log.warn("Error: IO Exception while unzipping the IDML file ", e);
        }
    }

	/**
	 * Checks if an asset exists.
	 *
	 * @param assetPath         Path of the asset to be checked
	 * @param resourceResolver  Resolver used to look up the asset
	 * @return      Boolean  true if resource exists, false if it does not.
	 */
	public static boolean checkIfExists(String assetPath, ResourceResolver resourceResolver) {
        boolean exists = false;
        Resource resource = resourceResolver.getResource(assetPath);
        if (resource == null) {
            log.debug("Requested resource : {} does not exist",assetPath);
            exists = false;
        }
        else {
            log.debug("Requested resource : {} exists",assetPath);
            exists = true;
        }
        return exists;
    }
	
	/**
	 * Maps the extension, compared case-insensitively, to a mime type string, e.g. "logo.PNG"
	 * gives "image/png"; an unlisted extension such as "zip", or none at all, gives "".
	 */
	public static String getMediaFileType(final String assetPath) {

		String fileType = "";

		final String fileExtension = FilenameUtils.getExtension(assetPath);

		if ("eps".equalsIgnoreCase(fileExtension) || "ps".equalsIgnoreCase(fileExtension)
				|| "ai".equalsIgnoreCase(fileExtension)) {

			fileType = "application/postscript";

		} else if ("png".equalsIgnoreCase(fileExtension)) {

			fileType = "image/png";

		} else if ("jpg".equalsIgnoreCase(fileExtension) || "jpeg".equalsIgnoreCase(fileExtension)) {

			fileType = "image/jpg";

		} else if ("gif".equalsIgnoreCase(fileExtension)) {

			fileType = "image/gif";

		} else if ("image".equalsIgnoreCase(fileExtension)) {

			fileType = "image/s7asset";

		} else if ("3gp".equalsIgnoreCase(fileExtension)) {

			fileType = "video/3gpp";

		} else if ("aiff".equalsIgnoreCase(fileExtension)) {

			fileType = "audio/x-aiff";

		} else if ("avi".equalsIgnoreCase(fileExtension)) {

			fileType = "video/x-msvideo";

		} else if ("bmp".equalsIgnoreCase(fileExtension)) {

			fileType = "image/bmp";

		} else if ("css".equalsIgnoreCase(fileExtension)) {

			fileType = "text/css";

		} else if ("doc".equalsIgnoreCase(fileExtension)) {

			fileType = "application/msword";

		} else if ("pict".equalsIgnoreCase(fileExtension)) {

			fileType = "image/x-pict";

		} else if ("tif".equalsIgnoreCase(fileExtension) || "tiff".equalsIgnoreCase(fileExtension)) {

			fileType = "image/tiff";

		} else if ("svg".equalsIgnoreCase(fileExtension)) {

			fileType = "image/svg+xml";

		} else if ("txt".equalsIgnoreCase(fileExtension)) {

			fileType = "text/plain";
		}

		return fileType;
	}
	
	/**
	 * The path is lowercased first, so "a.DITA" and "a.dita" are treated alike.
	 */
	public static boolean isDitaAsset(String path) {
		return XmlGlobals.DITA_FILE_EXTENSIONS
				.contains(FilenameUtils.getExtension(path.toLowerCase()));
	}

    // to create the folder structure under the containing folder if not present 
    public static void createRequiredFolders(final Session session, final String pathToCreate, final Node containingFolder)
    throws RepositoryException {        

        // Tracks whether any folder was added so the session is saved only when something changed.
        boolean isDirty = false;

        final String[] folders = pathToCreate.split("/");

        log.info("folders size {}", folders.length);
        if (folders.length > 0) {
            
            Node current = containingFolder;
            
            for (String folder: folders) {

                // Empty segments from leading or doubled slashes are skipped: "/a//b" splits into
                // "", "a", "", "b", creating or reusing a, then b inside a.
                if (folder.length() > 0) {
                    
                    if (!current.hasNode(folder)) {
                        current = current.addNode(folder, "sling:Folder");
                        isDirty = true;
                    }
                    else {                      
                        current = current.getNode(folder);
                    }  
                }
            }
        }   

        if (isDirty) {
            session.save();
        }
    }   
}
