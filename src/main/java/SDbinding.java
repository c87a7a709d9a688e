/*
 * Wraps the platform storage API for the application's folder on the SD card. The folder is
 * fetched lazily and cached. Every file entity and stream that an open method returns is recorded
 * in two vectors, so a single close() can shut them all: streams in reverse order, then entities.
 * Failures never throw; they return null, 0 or nothing.
 */
import com.nttdocomo.device.StorageDevice;
import com.nttdocomo.fs.DoJaAccessToken;
import com.nttdocomo.fs.DoJaStorageService;
import com.nttdocomo.fs.File;
import com.nttdocomo.fs.Folder;
import com.nttdocomo.io.FileEntity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * SDカードのアクセス。ファイルは全て i アプリ専用フォルダ(SDカード上)に置く。
 * open 系は開けないとき null を返す。開いたものは close() でまとめて閉じる。
 */
public final class SDbinding {

	// SDカード(外部メモリ)のデバイス名
	private static final String DEVICE_NAME = "/ext0";

	/**
	 * Stays null if fetching fails, so the next call tries again.
	 */
	private Folder folder;						// i アプリ専用フォルダ(初回アクセス時に取得)
	private final Vector entities = new Vector();	// 開いたファイル実体
	private final Vector streams = new Vector();	// 返したストリーム

	public SDbinding() {
	}

	// 専用フォルダを取得(無ければ端末が作る)
	private Folder folder() throws Exception {
		if (folder == null) {
			StorageDevice dev = StorageDevice.getInstance(DEVICE_NAME);
			folder = dev.getFolder(DoJaStorageService.getAccessToken(
					DoJaAccessToken.ACCESS_PLATFORM, DoJaStorageService.SHARE_APPLICATION));
		}
		return folder;
	}

	//----- 読み込み用に開く(無ければ null) -----
	public InputStream openInputStream(String name) {
		FileEntity fe = null;
		try {
			// fe is assigned before the stream is opened, so a failure after open still closes it
			// in the catch. Nothing is recorded unless both steps succeed.
			fe = folder().getFile(name).open(File.MODE_READ_ONLY);
			InputStream is = fe.openInputStream();
			entities.addElement(fe);
			streams.addElement(is);
			return is;
		} catch (Exception e) {
			closeEntity(fe);
			return null;
		}
	}

	public DataInputStream openDataInputStream(String name) {
		InputStream is = openInputStream(name);
		if (is == null) return null;
		// The wrapper is recorded after its inner stream, so close() closes the wrapper first.
		DataInputStream dis = new DataInputStream(is);
		streams.addElement(dis);
		return dis;
	}

	//----- 書き込み用に開く(中身は置き換え。開けなければ null) -----
	public DataOutputStream openDataOutputStream(String name) {
		FileEntity fe = null;
		try {
			Folder fo = folder();
			// 古い中身が後ろに残らないよう、消して作り直す
			deleteFile(name);
			fe = fo.createFile(name).open(File.MODE_WRITE_ONLY);
			OutputStream os = fe.openOutputStream();
			entities.addElement(fe);
			streams.addElement(os);
			// Recorded raw stream first, then the wrapper. The reverse close flushes the wrapper
			// before the raw stream.
			DataOutputStream dos = new DataOutputStream(os);
			streams.addElement(dos);
			return dos;
		} catch (Exception e) {
			closeEntity(fe);
			return null;
		}
	}

	//----- 空ファイルを作る(既にあれば何もしない) -----
	public void createFile(String name) {
		Folder fo;
		try {
			fo = folder();
		} catch (Exception e) {
			return;
		}
		try {
			// If getFile succeeds, nothing is done; if it throws, the file is treated as missing.
			fo.getFile(name);
			return;		// 既にある(ユーザーのROMは消さない)
		} catch (Exception e) {
			// 無いので作る
		}
		try {
			fo.createFile(name);
		} catch (Exception e) {
		}
	}

	//----- ファイル削除(無ければ何もしない) -----
	public void deleteFile(String name) {
		try {
			folder().getFile(name).delete();
		} catch (Exception e) {
		}
	}

	//----- SDカードの空き容量(バイト、取れなければ 0) -----
	public long sdGetFreeSize() {
		try {
			// Failure gives 0, the same as a full card.
			return folder().getFreeSize();
		} catch (Exception e) {
			return 0;
		}
	}

	//----- このインスタンスで開いたものを全て閉じる -----
	public void close() {
		// 外側のストリームから閉じる(書き込みはここで吐き出される)
		for (int i = streams.size() - 1; i >= 0; i--) {
			Object s = streams.elementAt(i);
			try {
				// Only InputStreams and OutputStreams are ever added, so anything else is cast to
				// OutputStream.
				if (s instanceof InputStream) {
					((InputStream) s).close();
				} else {
					((OutputStream) s).close();
				}
			} catch (Exception e) {
			}
		}
		streams.removeAllElements();
		for (int i = entities.size() - 1; i >= 0; i--) {
			closeEntity((FileEntity) entities.elementAt(i));
		}
		// Both vectors are cleared, so the instance can open files again afterwards.
		entities.removeAllElements();
	}

	private static void closeEntity(FileEntity fe) {
		// fe is null when opening failed before an entity was obtained.
		if (fe == null) return;
		try {
			fe.close();
		} catch (Exception e) {
		}
	}
}
