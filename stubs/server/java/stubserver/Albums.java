// Part of the stand-in for the app's PHP backend: photo albums (list mine / my friends', create,
// edit, delete) and their photos (list, multipart upload of Photo_1..n, set cover, delete). Kept
// in memory; uploaded photos and their thumbnails are served back through Backend.storeFile.
// A private album is listed to its owner only.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Albums {

	static class Album {
		int id, ownerId;
		String title;
		boolean isPrivate;
		final List<Photo> photos = new ArrayList<Photo>();
		Photo cover;
	}

	static class Photo {
		int id;
		Album album;
		String url, thumb;
	}

	private final Backend backend;
	private final Map<Integer, Album> albums = new LinkedHashMap<Integer, Album>();
	private final Map<Integer, Photo> photos = new LinkedHashMap<Integer, Photo>();
	private int nextAlbumId = 1, nextPhotoId = 1;

	public Albums(Backend b) {
		backend = b;
		b.add("api_list_user_albums", new Backend.Endpoint() {
			public Object handle(Request r) {
				return Backend.ok("Album", albumsOf(r.getInt("User_ID"), "1".equals(r.get("Is_All"))));
			}
		});
		b.add("api_list_friends_albums", new Backend.Endpoint() {
			public Object handle(Request r) { return listFriendsAlbums(r); }
		});
		b.add("api_create_album", new Backend.Endpoint() {
			public Object handle(Request r) { return createAlbum(r); }
		});
		b.add("api_edit_album", new Backend.Endpoint() {
			public Object handle(Request r) { return editAlbum(r); }
		});
		b.add("api_delete_album", new Backend.Endpoint() {
			public Object handle(Request r) {
				Album a = albums.remove(r.getInt("Album_ID"));
				if (a == null)
					return Backend.fail("No such album");
				for (Photo p : a.photos)
					photos.remove(p.id);
				return Backend.ok("message", "Album deleted");
			}
		});
		b.add("api_list_album_photos", new Backend.Endpoint() {
			public Object handle(Request r) { return listPhotos(r); }
		});
		b.add("api_upload_album_photo", new Backend.Endpoint() {
			public Object handle(Request r) { return uploadPhotos(r); }
		});
		b.add("api_set_album_cover_photo", new Backend.Endpoint() {
			public Object handle(Request r) {
				Photo p = photos.get(r.getInt("Photo_ID"));
				if (p == null)
					return Backend.fail("No such photo");
				p.album.cover = p;
				return Backend.ok("message", "Album cover updated");
			}
		});
		b.add("api_delete_album_photo", new Backend.Endpoint() {
			public Object handle(Request r) { return deletePhoto(r); }
		});
	}

	List<Object> albumsOf(int ownerId, boolean withPrivate) {
		List<Object> list = new ArrayList<Object>();
		for (Album a : albums.values()) {
			if (a.ownerId == ownerId && (withPrivate || !a.isPrivate))
				list.add(albumJson(a));
		}
		return list;
	}

	Object listFriendsAlbums(Request r) {
		int me = r.getInt("User_ID");
		List<Object> users = new ArrayList<Object>();
		for (Backend.User u : backend.users.values()) {
			Backend.Friendship f = backend.friendship(me, u.id);
			if (u.id == me || f == null || !"Accepted".equals(f.status))
				continue;
			List<Object> list = albumsOf(u.id, false);
			if (!list.isEmpty())
				users.add(Json.obj("User_ID", u.id, "Name", u.name, "Album", list));
		}
		return Backend.ok("users", users);
	}

	Object createAlbum(Request r) {
		if (!backend.users.containsKey(r.getInt("User_ID")))
			return Backend.fail("No such account");
		if (r.get("Title").isEmpty())
			return Backend.fail("Please enter the album title");
		Album a = new Album();
		a.id = nextAlbumId++;
		a.ownerId = r.getInt("User_ID");
		a.title = r.get("Title");
		a.isPrivate = "1".equals(r.get("isPrivate"));
		albums.put(a.id, a);
		return Backend.ok("message", "Album " + a.title + " created", "Album_ID", String.valueOf(a.id));
	}

	Object editAlbum(Request r) {
		Album a = albums.get(r.getInt("Album_ID"));
		if (a == null)
			return Backend.fail("No such album");
		if (r.get("Title").isEmpty())
			return Backend.fail("Please enter the album title");
		a.title = r.get("Title");
		a.isPrivate = "1".equals(r.get("isPrivate"));
		return Backend.ok("message", "Album updated");
	}

	Object listPhotos(Request r) {
		Album a = albums.get(r.getInt("Album_ID"));
		if (a == null)
			return Backend.fail("No such album");
		if (a.isPrivate && a.ownerId != r.getInt("User_ID"))
			return Backend.fail("This album is private");
		List<Object> list = new ArrayList<Object>();
		for (Photo p : a.photos)
			list.add(photoJson(p));
		return Backend.ok("Photo", list);
	}

	Object uploadPhotos(Request r) {
		Album a = albums.get(r.getInt("Album_ID"));
		if (a == null)
			return Backend.fail("No such album");
		List<Object> added = new ArrayList<Object>();
		for (int i = 1; r.files.containsKey("Photo_" + i); i++) {
			Request.Upload upload = r.files.get("Photo_" + i);
			if (upload.data.length == 0)
				return Backend.fail("Photo_" + i + " is empty");
			Photo p = new Photo();
			p.id = nextPhotoId++;
			p.album = a;
			p.url = backend.storeFile("albums", p.id + ".jpg", upload, r.host);
			Request.Upload thumb = Backend.thumbnail(upload.data, 150);
			p.thumb = thumb == null ? p.url : backend.storeFile("albums", p.id + "_thumb.jpg", thumb, r.host);
			a.photos.add(p);
			photos.put(p.id, p);
			if (a.cover == null)
				a.cover = p;
			added.add(photoJson(p));
		}
		if (added.isEmpty())
			return Backend.fail("Please choose a photo");
		return Backend.ok("message", added.size() + " photos uploaded", "Photos", added);
	}

	Object deletePhoto(Request r) {
		Photo p = photos.remove(r.getInt("Photo_ID"));
		if (p == null)
			return Backend.fail("No such photo");
		Album a = p.album;
		a.photos.remove(p);
		if (a.cover == p)
			a.cover = a.photos.isEmpty() ? null : a.photos.get(0);
		return Backend.ok("message", "Photo deleted", "NewCoverPhotoUrl", a.cover == null ? "" : a.cover.thumb);
	}

	Map<String, Object> albumJson(Album a) {
		return Json.obj("Album_ID", String.valueOf(a.id), "Title", a.title, "isPrivate", a.isPrivate ? "1" : "0",
				"Cover_Photo", a.cover == null ? "" : a.cover.url, "Cover_Photo_Thumb", a.cover == null ? "" : a.cover.thumb,
				"Total_Photos", a.photos.size());
	}

	Map<String, Object> photoJson(Photo p) {
		return Json.obj("Photo_ID", String.valueOf(p.id), "Photo", p.url, "Photo_Thumb", p.thumb,
				"isCover", p.album.cover == p ? "1" : "0");
	}
}
