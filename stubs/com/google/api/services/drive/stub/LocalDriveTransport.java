/*
 * Answers the app's Drive v3 REST calls in process, against a local folder. buildRequest wraps
 * each call, and answer routes it by path and HTTP method. Query filters the listings, child,
 * fileOf and idOf map between ids and local files, and describe builds the metadata returned. The
 * uploads map and the lastUpload counter link the POST that opens a resumable upload to the later
 * PUTs that fill it, so one transport instance must serve the whole upload.
 */
package com.google.api.services.drive.stub;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive v3 server: a google-http-client HttpTransport that answers, in
 * process, the requests the app's Drive client makes, from the Drive folder on this machine,
 * {@code <cloud.root>/googledrive} (cloud.root defaults to {@code <java.io.tmpdir>/clouds}).
 * It serves files.list (q, pageToken, pageSize), get, create (folders; files by resumable media
 * upload), media download with Range, update (rename), delete, copy and about.storageQuota.
 * An id is the URL-safe Base64 of "/" + the path under that folder; "root" names the folder itself.
 * A request that names no signed-in account (no Authorization header) is refused with 401.
 */
public class LocalDriveTransport extends HttpTransport {

	static final String FOLDER = "application/vnd.google-apps.folder";
	private static final GsonFactory JSON = GsonFactory.getDefaultInstance();
	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^'\\\\]|\\\\.)*'|!=|[=()]|[\\w.]+)");

	private final java.io.File base;
	private final Map<String, java.io.File[]> uploads = new HashMap<String, java.io.File[]>();
	private int lastUpload;

	public LocalDriveTransport() {
		String root = System.getProperty("cloud.root",
				new java.io.File(System.getProperty("java.io.tmpdir"), "clouds").getPath());
		base = new java.io.File(root, "googledrive");
		base.mkdirs();
	}

	@Override
	protected LowLevelHttpRequest buildRequest(final String method, String url) {
		return new MockLowLevelHttpRequest(url) {
			@Override
			public LowLevelHttpResponse execute() throws IOException {
				String override = getFirstHeaderValue("X-HTTP-Method-Override");
				try {
					// Any Authorization value passes, with no check of the token. The real service
					// answers an invalid or expired token with 401, which this stub never does.
					if (getFirstHeaderValue("Authorization") == null)
						return error(401, "Login Required");
					return answer(override != null ? override : method, this, body(this));
				} catch (RuntimeException e) {
					return error(400, "Invalid Value: " + e.getMessage());
				}
			}
		};
	}

	private static byte[] body(LowLevelHttpRequest request) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (request.getStreamingContent() != null)
			request.getStreamingContent().writeTo(out);
		if ("gzip".equals(request.getContentEncoding()))
			return new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes();
		return out.toByteArray();
	}

	private LowLevelHttpResponse answer(String method, MockLowLevelHttpRequest request, byte[] body)
			throws IOException {
		GenericUrl url = new GenericUrl(request.getUrl());
		String path = url.getRawPath();
		String[] parts = path.substring(path.indexOf("/v3/") + 4).split("/");
		File meta = body.length > 0 && !"PUT".equals(method)
				? JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class) : new File();
		if (parts[0].equals("about")) {
			long used = 0;
			for (java.io.File f : walk(base, new ArrayList<java.io.File>()))
				used += f.isFile() ? f.length() : 0;
			return json(200, new About().setStorageQuota(new About.StorageQuota()
					.setLimit(base.getTotalSpace()).setUsage(used).setUsageInDrive(used)));
		}
		if (path.startsWith("/upload/")) {
			if ("POST".equals(method)) {
				String id = String.valueOf(++lastUpload);
				uploads.put(id, new java.io.File[] {child(meta, base), java.io.File.createTempFile("drive", null)});
				return json(200, null).addHeader("Location", request.getUrl() + "&upload_id=" + id);
			}
			return receive(uploads.get((String) url.getFirst("upload_id")), request, body);
		}
		if (parts.length == 1 && "GET".equals(method)) {
			List<java.io.File> found = new ArrayList<java.io.File>();
			Query query = new Query((String) url.getFirst("q"));
			for (java.io.File f : walk(base, new ArrayList<java.io.File>()))
				if (query.matches(f))
					found.add(f);
			int from = url.getFirst("pageToken") == null ? 0 : Integer.parseInt((String) url.getFirst("pageToken"));
			int size = url.getFirst("pageSize") == null ? 100 : Integer.parseInt((String) url.getFirst("pageSize"));
			List<File> files = new ArrayList<File>();
			for (java.io.File f : found.subList(from, Math.min(found.size(), from + size)))
				files.add(describe(f));
			return json(200, new FileList().setFiles(files)
					.setNextPageToken(from + size < found.size() ? String.valueOf(from + size) : null));
		}
		if (parts.length == 1) {
			java.io.File created = child(meta, base);
			// If an item with that name already exists in the folder, the existing file or folder
			// is returned. Real Drive would create a second item with the same name beside it.
			boolean made = FOLDER.equals(meta.getMimeType()) ? created.mkdirs() || created.isDirectory()
					: created.createNewFile() || created.isFile();
			if (!made)
				return error(500, "Could not create " + meta.getName());
			return json(200, describe(created));
		}
		java.io.File f = fileOf(parts[1]);
		if (f == null)
			return error(404, "File not found: " + parts[1]);
		if (parts.length > 2 && "POST".equals(method)) {
			java.io.File copy = child(meta.setName(meta.getName() != null ? meta.getName() : f.getName()), f.getParentFile());
			// A copy whose name is already taken is refused with 409, but real Drive allows
			// several items with one name in a folder.
			if (copy.exists())
				return error(409, "A file named " + copy.getName() + " exists");
			Files.copy(f.toPath(), copy.toPath());
			return json(200, describe(copy));
		}
		if ("DELETE".equals(method)) {
			List<java.io.File> all = walk(f, new ArrayList<java.io.File>(Collections.singletonList(f)));
			for (int i = all.size() - 1; i >= 0; i--)
				all.get(i).delete();
			return json(204, null);
		}
		if ("PATCH".equals(method)) {
			java.io.File renamed = meta.getName() == null ? f : new java.io.File(f.getParentFile(), meta.getName());
			// A rename onto a name already taken is refused with 409, unlike real Drive, where
			// names in a folder need not be unique.
			if (!renamed.equals(f) && renamed.exists())
				return error(409, "A file named " + renamed.getName() + " exists");
			if (!renamed.equals(f) && !f.renameTo(renamed))
				return error(500, "Could not rename " + f.getName());
			return json(200, describe(renamed));
		}
		if (!"media".equals(url.getFirst("alt")))
			return json(200, describe(f));
		String range = request.getFirstHeaderValue("Range");
		long length = f.length();
		if (range == null || length == 0)
			return json(200, null).setContent(Files.readAllBytes(f.toPath())).setContentType(mimeOf(f));
		long first = Long.parseLong(range.substring(6, range.indexOf('-')));
		String end = range.substring(range.indexOf('-') + 1);
		long last = Math.min(length - 1, end.isEmpty() ? length - 1 : Long.parseLong(end));
		byte[] bytes = new byte[(int) (last - first + 1)];
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			in.seek(first);
			in.readFully(bytes);
		}
		return json(206, null).setContent(bytes).setContentType(mimeOf(f))
				.addHeader("Content-Range", "bytes " + first + "-" + last + "/" + length);
	}

	/** One PUT of a resumable upload: stores the chunk and answers 308 until the last byte. */
	private LowLevelHttpResponse receive(java.io.File[] upload, MockLowLevelHttpRequest request, byte[] body)
			throws IOException {
		if (upload == null)
			return error(404, "No such upload");
		Matcher range = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)").matcher(request.getFirstHeaderValue("Content-Range"));
		range.matches();
		long received = upload[1].length();
		if (range.group(1) != null) {
			try (RandomAccessFile out = new RandomAccessFile(upload[1], "rw")) {
				out.seek(Long.parseLong(range.group(1)));
				out.write(body);
				received = out.length();
			}
		}
		if (range.group(2).equals("*") || received < Long.parseLong(range.group(2))) {
			MockLowLevelHttpResponse more = json(308, null);
			return received == 0 ? more : more.addHeader("Range", "bytes=0-" + (received - 1));
		}
		uploads.values().remove(upload);
		Files.move(upload[1].toPath(), upload[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
		return json(200, describe(upload[0]));
	}

	/** The place a created or copied item takes: its name under its first parent, else under dflt. */
	private java.io.File child(File meta, java.io.File dflt) {
		java.io.File parent = meta.getParents() == null || meta.getParents().isEmpty()
				? dflt : fileOf(meta.getParents().get(0));
		if (parent == null || !parent.isDirectory())
			throw new IllegalArgumentException("parents");
		return new java.io.File(parent, meta.getName());
	}

	private java.io.File fileOf(String id) {
		try {
			java.io.File f = id.equals("root") ? base
					: new java.io.File(base.getPath() + new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
			return f.exists() ? f : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private String idOf(java.io.File f) {
		String rel = base.toURI().relativize(f.toURI()).getPath();
		if (rel.endsWith("/"))
			rel = rel.substring(0, rel.length() - 1);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(("/" + rel).getBytes(StandardCharsets.UTF_8));
	}

	private static String mimeOf(java.io.File f) {
		String type = f.isDirectory() ? FOLDER : URLConnection.guessContentTypeFromName(f.getName());
		return type != null ? type : "application/octet-stream";
	}

	private File describe(java.io.File f) throws IOException {
		BasicFileAttributes attributes = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
		// trashed is always false, and the trashed test in a query always compares against
		// "false". The stub keeps no trash, so the state the real service tracks never appears
		// here.
		File file = new File().setId(idOf(f)).setName(f.equals(base) ? "My Drive" : f.getName())
				.setMimeType(mimeOf(f)).setTrashed(false)
				.setCreatedTime(new DateTime(new Date(attributes.creationTime().toMillis()), TimeZone.getTimeZone("UTC")))
				.setModifiedTime(new DateTime(new Date(f.lastModified()), TimeZone.getTimeZone("UTC")));
		if (!f.equals(base))
			file.setParents(Collections.singletonList(idOf(f.getParentFile())));
		if (f.isFile())
			file.setSize(f.length());
		return file;
	}

	/** Adds every item under folder to list, parents before their children, by name. */
	private static List<java.io.File> walk(java.io.File folder, List<java.io.File> list) {
		java.io.File[] children = folder.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (java.io.File child : children) {
				list.add(child);
				walk(child, list);
			}
		}
		return list;
	}

	private static MockLowLevelHttpResponse json(int status, Object content) throws IOException {
		MockLowLevelHttpResponse response = new MockLowLevelHttpResponse().setStatusCode(status);
		return content == null ? response : response.setContentType("application/json; charset=UTF-8")
				.setContent(JSON.toString(content));
	}

	private static MockLowLevelHttpResponse error(int status, String message) throws IOException {
		Map<String, Object> error = new HashMap<String, Object>();
		error.put("code", status);
		error.put("message", message);
		return json(status, Collections.singletonMap("error", error));
	}

	/**
	 * A files.list q string: tests on name, mimeType, trashed ({@code =}, {@code !=},
	 * {@code contains}) and {@code '<id>' in parents}, joined with and/or/not and parentheses.
	 */
	private class Query {
		final List<String> tokens = new ArrayList<String>();
		int next;
		java.io.File file;

		Query(String q) {
			Matcher m = TOKEN.matcher(q == null ? "" : q);
			while (m.lookingAt()) {
				tokens.add(m.group(1));
				m.region(m.end(), m.regionEnd());
			}
		}

		boolean matches(java.io.File f) {
			file = f;
			next = 0;
			return tokens.isEmpty() || or();
		}

		private boolean take(String word) {
			boolean found = next < tokens.size() && tokens.get(next).equalsIgnoreCase(word);
			next += found ? 1 : 0;
			return found;
		}

		private boolean or() {
			boolean value = and();
			while (take("or"))
				value |= and();
			return value;
		}

		private boolean and() {
			boolean value = unary();
			while (take("and"))
				value &= unary();
			return value;
		}

		private boolean unary() {
			if (take("not"))
				return !unary();
			if (take("(")) {
				boolean value = or();
				if (!take(")"))
					throw new IllegalArgumentException("q");
				return value;
			}
			String left = tokens.get(next++), op = tokens.get(next++), right = tokens.get(next++);
			if (op.equals("in") && right.equals("parents")) {
				java.io.File parent = fileOf(text(left));
				return parent != null && parent.equals(file.getParentFile());
			}
			String actual = left.equals("name") ? file.getName() : left.equals("mimeType") ? mimeOf(file)
					: left.equals("trashed") ? "false" : null;
			if (actual == null)
				throw new IllegalArgumentException("q: " + left);
			String wanted = text(right);
			if (op.equals("contains"))
				return actual.toLowerCase().contains(wanted.toLowerCase());
			return actual.equals(wanted) == op.equals("=");
		}

		private String text(String token) {
			return token.startsWith("'")
					? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1") : token;
		}
	}
}
