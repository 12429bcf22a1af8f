/*
 * Keeps pictures as JPEG files in a reserve folder on external storage and records each one as a
 * row of the "image_data" table, which links an id to a file name. The constructor builds two
 * folder paths from resources; saving, loading, building a Uri and deleting all use the reserve
 * path, and the other path is read only by moveImagesToReserve. setDatabase has to be called
 * before saving, deleting or looking up by id. The imageName field is shared state that saves,
 * loads by id and deletes overwrite. Each method records its step in CurStep, then on failure
 * either rethrows a RuntimeException carrying prefix, debug version and step, or logs through
 * AppUtils.logError and returns a fallback.
 */
package ru.NorneNia.AutoStatic.App.support;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityImageView;
import ru.NorneNia.AutoStatic.R;

public final class ImageStore 
{
	// Папка с изображениями
	private String imageDir = "",
	// Резервная папка с изображениями
	reserveImageDir = "";
	// Ссылка на базу данных
	private SQLiteDatabase database = null;
	// Контекст
	private Context context;
	// Ресурсы
	private Resources resources;
	// Имя изображения
	private String imageName;
	// Обработчик строк
	private AppSignatureHelper stringTable;
	// Префикс ошибки
	private String errorPrefix;
	// Версия для определения места возникновения исключения
	private String debugVersion;

	// Конструктор класса
	public ImageStore(Context ASContext) 
	{
		// The step code goes into the exception text, so a failure can be traced to the stage that
		// was running.
		String CurStep = "";

		try
		{
			CurStep = "1";
			// Сохранение текущего контекста
			context = ASContext;
			// Объект обработчика строк
			stringTable = new AppSignatureHelper(context);
			resources = context.getResources();

			// Обработчик исключений
			CurStep = "2";
			errorPrefix = stringTable.decodeEntry(21);
			debugVersion = resources.getString(R.string.vers_dbg);

			// Путь к папке с изображениями
			imageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			// app_folder_data is a format string filled with the package name, and the image
			// subfolder name is appended after it.
			imageDir += String.format(resources.getString(R.string.app_folder_data), context.getPackageName());
			imageDir += resources.getString(R.string.image_folder);

			// Путь к резервной папке с изображениями
			reserveImageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Unlike imageDir, this path is built straight from the storage root with no package
			// name in it.
			reserveImageDir += "/" + resources.getString(R.string.StrReserve_folder) + resources.getString(R.string.image_folder);
		}
		catch (Exception E)
		{
			// If the failure came before debugVersion was read, the text shows "null" in its
			// place, because concatenating a null field does that.
			throw new RuntimeException("[031" + debugVersion + CurStep + "\n" + E.toString() + "]");
		}
	}

	// Установить ссылку на базу данных
	public void setDatabase(SQLiteDatabase DB)
	{
		// May stay null; getImageNameById and deleteImage then skip all table work.
		database = DB;
	}

	// Имя последнего обработанного изображения
	public String getImageName()
	{
		// Holds the name set by the last save, load by id or delete; after a save that could not
		// create the folder it is empty.
		return imageName;
	}

	// /////////////////////     ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ     ////////////////////// //
	// Вызвать активность-вьювер изображений
	private void startImageActivity(View Sender)
	{
		String ErrorPrefix = errorPrefix + stringTable.decodeEntry(84);
		String CurStep = null;

		try
		{
			CurStep = "1";
			// A view without the tag_img_name tag is ignored, so clicking it does nothing.
			if (Sender.getTag(R.id.tag_img_name) != null)
			{
				CurStep = "2";
				String ImgName = Sender.getTag(R.id.tag_img_name).toString();
				CurStep = "3";
				// The extra's key comes from the string table, so the viewer has to read it with
				// the same entry.
				String CurImgName = stringTable.decodeEntry(283);
				CurStep = "4";
				Intent ImageViewer = new Intent(context, ActivityImageView.class);
				ImageViewer.putExtra(CurImgName, ImgName);
				CurStep = "5";
				context.startActivity(ImageViewer);
			}
		}
		catch (Exception E)
		{
			throw new RuntimeException(ErrorPrefix + debugVersion + CurStep + "\n" + E.toString() + "]");
		}
	}

	// Проверить или создать директорию для хранения изображений
	// /////////////////////     ИЗОБРАЖЕНИЯ     ////////////////////// //
	private Boolean ensureImageDir()
	{
		boolean QuitWithSuccess = false;
		File f;

		if (AppUtils.isNotNullOrEmpty(reserveImageDir))
		{
			f = new File(reserveImageDir);
			// mkdirs returns false when the folder already exists, so exists() is needed to report
			// success in that case; an empty path gives false.
			QuitWithSuccess = ((f.mkdirs()) || (f.exists()));
		}
		return QuitWithSuccess;
	}

	// Получить имя изображения из БД
	private String getImageNameById(int ImgIdIn)
	{
		// "*" is returned when there is no database, no row, or a query error; callers then look
		// for a file with that name.
		String StrImgResult = "*";
		String ErrorPrefix = errorPrefix + stringTable.decodeEntry(75);
		String CurStep = null;

		try
		{
			CurStep = "1";
			if (database != null)
			{
				CurStep = "2";
				Cursor CurImage = database.query("image_data", new String[]{"img_name"},
					"img_id = ?", new String[] { String.valueOf(ImgIdIn) }, null, null, null);

				CurStep = "3";
				if (CurImage.moveToFirst())
				{
					CurStep = "4";
					StrImgResult = CurImage.getString(0);
				}

				CurStep = "5";
				CurImage.close();
			}
		}
		catch (Exception E)
		{
			// The error is logged, not thrown, so the caller still gets "*".
			AppUtils.logError(context, ErrorPrefix, CurStep, E);
		}

		return StrImgResult;
	}

	// Сохранить изображение и возвратить его ИД
	public int saveImageFromUri(Uri ImgUri, int ImgIdIn)
	{
		int ResultId;
		String ErrorPrefix = "[" + errorPrefix + stringTable.decodeEntry(29);
		String CurStep = null;

		try
		{
			CurStep = "1";
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), ImgUri);
			// Записываем изображение в папку
			CurStep = "2";
			// The name is the current time in "yyyyMMddHHmmss_S", so two saves within the same
			// millisecond would get the same file name.
			imageName = saveBitmapAsJpeg(bitmap, AppUtils.formatCurrentDate("yyyyMMddHHmmss_S"));
			// An empty name means the folder could not be made; the old id comes back and no row
			// is inserted.
			if (!AppUtils.isNotNullOrEmpty(imageName)) return ImgIdIn;
			// Создаём запись об изображении
			CurStep = "3";
			ContentValues cv = new ContentValues();
			cv.put("img_name", imageName);
			CurStep = "4";
			// insert returns the new row id, or -1 when the insert fails.
			ResultId = (int) database.insert("image_data", null, cv);
			// Удаляем старое изображение, если надо
			CurStep = "5";
			// The old picture is removed only after the new row exists, so an earlier failure
			// leaves the old one in place.
			if (ImgIdIn > 0) deleteImage(ImgIdIn);

			return ResultId;
		}
		catch (Exception E)
		{
			throw new RuntimeException(ErrorPrefix + debugVersion + CurStep + "\n" + E.toString() + "]");
		}
	}

	// Сохранить изображение в папку как файл
	public String saveBitmapAsJpeg(Bitmap ImgResult, String ImgNameIn)
	{
		String CurStep = "";
		FileOutputStream fos;
		File f;
		// Cleared first so that a failed folder check returns an empty name.
		imageName = "";
		String ErrorPrefix = "[" + errorPrefix + stringTable.decodeEntry(74);

		try
		{
			CurStep = "1";
			if (ensureImageDir())
			{
				// Название изображения
				CurStep = "2";
				imageName = ImgNameIn;
				// Записываем изображение
				CurStep = "3";
				f = new File(reserveImageDir, imageName);
				fos = new FileOutputStream(f);
				try
				{
					CurStep = "4";
					// Quality 50 of 100; the boolean result of compress is not checked.
					ImgResult.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				}
				finally
				{
					// Closing in finally releases the file even when compress throws.
					fos.close();
				}
			}
		}
		catch (Exception E)
		{
			throw new RuntimeException(ErrorPrefix + debugVersion + CurStep + "\n" + E.toString() + "]");
		}

		return imageName;
	}

	// Загрузить изображение из папки как объект Bitmap
	public Bitmap loadBitmap(String ImgNameIn, boolean IgnoreNotFound)
	{
		Bitmap ImgResult = null;
		File f, fileBg;
		AutoStaticApp app;
		String ErrorPrefix = errorPrefix + stringTable.decodeEntry(30);
		String CurStep = null;

		try
		{
			CurStep = "20";
			// The application object works as a bitmap cache keyed by absolute file path.
			app = AutoStaticApp.getInstance();
			CurStep = "21";
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Target size is the shorter screen side, e.g. 1080 on a 1080x1920 screen.
			int ImgSize = Math.min(dm.widthPixels, dm.heightPixels);

			CurStep = "22";
			if (ensureImageDir())
			{
				f = new File(reserveImageDir, ImgNameIn);
				if (f.exists())
				{
					CurStep = "23";
					fileBg = f;
					ImgResult = app.getBitmap(f.getAbsolutePath());

					if (ImgResult == null)
					{
						CurStep = "24";
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A bounds-only decode fills outWidth and outHeight without allocating
						// pixels.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(fileBg.getAbsolutePath(), options);

						CurStep = "25";
						int scale = 1;
						// Scale grows while both sides still exceed the target: 1 jumps to 4, then
						// 6, 8 and so on. For a 4000x3000 file and target 1080, scale 1 passes,
						// becomes 4, and 1000 < 1080 stops the loop.
						while (((options.outWidth / scale) > ImgSize) &&
							((options.outHeight / scale) > ImgSize))
						{
							// На первом шаге scale повышаем дополнительно
							if (scale == 1)
							{
								scale++;
							}
							scale += 2;
						}
						// Корректируем коэффициент уменьшения
						scale = ((options.outWidth / scale) < ImgSize ||
							(options.outHeight / scale) < ImgSize) ? scale -= 2 : scale;

						// Загружаем уменьшенную копию
						CurStep = "26";
						options.inSampleSize = scale;
						options.inJustDecodeBounds = false;
						// RGB_565 uses two bytes per pixel and has no alpha channel.
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						CurStep = "27";
						ImgResult = BitmapFactory.decodeFile(fileBg.getAbsolutePath(),
							options);
						CurStep = "28";
						// The scaled result is cached so the next load of this path skips
						// decoding.
						app.putBitmap(f.getAbsolutePath(), ImgResult);
					}
				}
			}
		}
		catch (Exception E)
		{
			// A missing file is not an exception and yields null regardless of IgnoreNotFound;
			// only errors pick null or the error placeholder.
			ImgResult = null;
			if (!IgnoreNotFound)
			{
				ImgResult = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_error);
			}

			AppUtils.logError(context, ErrorPrefix, CurStep, E);
		}

		return ImgResult;
	}

	// Получить Uri изображения (null, если файла нет)
	public Uri getImageUri(String ImgPathIn)
	{
		Uri uri;
		File f;
		String ErrorPrefix = "[" + errorPrefix + stringTable.decodeEntry(83);
		String CurStep = null;

		try
		{
			CurStep = "1";
			f = new File(reserveImageDir, ImgPathIn);

			CurStep = "2";
			if (f.exists())
			{
				// image_uri_path is a format string filled with the reserve folder and the file
				// name.
				uri = Uri.parse(String.format(resources.getString(R.string.image_uri_path), reserveImageDir, ImgPathIn));
			}
			else
			{
				uri = null;
			}
		}
		catch (Exception E)
		{
			throw new RuntimeException(ErrorPrefix + debugVersion + CurStep + "\n" + E.toString() + "]");
		}

		return uri;
	}

	// Загрузить изображение как объект Bitmap
	public Bitmap loadBitmapById(int ImgId)
	{
		Bitmap bmImg;
		String ErrorPrefix = errorPrefix + stringTable.decodeEntry(30);
		String CurStep = null;

		try
		{
			CurStep = "1";
			// Lookup failures are logged inside and give "*", which loadBitmap then searches for
			// on disk.
			imageName = getImageNameById(ImgId);
			CurStep = "2";
			bmImg = loadBitmap(imageName, false);
		}
		catch (Exception E)
		{
			// Errors here yield the error placeholder instead of null.
			bmImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_error);
			AppUtils.logError(context, ErrorPrefix, CurStep, E);
		}

		return bmImg;
	}

	// Удалить старое изображение
	public void deleteImage(int CurImgId)
	{
		String ErrorPrefix = "[" + errorPrefix + stringTable.decodeEntry(34);
		String CurStep = null;

		try
		{
			CurStep = "1";
			ContentValues cv = new ContentValues();
			CurStep = "2";
			// Rows in StaticOpers and StaticZapch that point at this image get img_id 0 before the
			// image itself goes away.
			cv.put("img_id", 0);

			if (database != null)
			{
				CurStep = "3";
				database.update("StaticOpers", cv, "img_id = ?", new String[]{String.valueOf(CurImgId)});
				CurStep = "4";
				database.update("StaticZapch", cv, "img_id = ?", new String[]{String.valueOf(CurImgId)});
				CurStep = "5";
				// The name has to be read before the "image_data" row is deleted, or the lookup
				// would give "*".
				imageName = getImageNameById(CurImgId);
				CurStep = "6";
				File f = new File(reserveImageDir, imageName);
				CurStep = "7";
				// The result of delete is ignored, so a file that cannot be removed stays while
				// its row is still deleted.
				if (f.exists()) f.delete();

				CurStep = "8";
				database.delete("image_data", "img_id = ?", new String[]{String.valueOf(CurImgId)});
			}
		}
		catch (Exception E)
		{
			throw new RuntimeException(ErrorPrefix + debugVersion + CurStep + "\n" + E.toString() + "]");
		}
	}

	// Переместить все изображения в резервное хранилище
	public void moveImagesToReserve()
	{
		String ErrorPrefix = errorPrefix + stringTable.decodeEntry(123);
		String CurStep = null;

		try
		{
			CurStep = "1";
			File OldDir = new File(imageDir);
			CurStep = "2";
			// listFiles returns null when the old folder is missing or not a directory; nothing is
			// moved then.
			File[] ImagesFiles = OldDir.listFiles();
			CurStep = "3";
			if (ImagesFiles != null && ensureImageDir())
			{
				for (File ImgFile : ImagesFiles)
				{
					CurStep = "4";
					// renameTo's result is ignored; a file it cannot move stays in the old folder.
					ImgFile.renameTo(new File(reserveImageDir, ImgFile.getName()));
				}
			}
		}
		catch (Exception E)
		{
			throw new RuntimeException(ErrorPrefix + debugVersion + CurStep + "\n" + E.toString() + "]");
		}
	}

	// /////////////////////     СОПУТСТВУЮЩИЕ МЕТОДЫ     ////////////////////// //
	// Установить событие "Тыканье" для изображения (будет открывать просмотрщик)
	public void bindImageClick(ImageView ImgDest)
	{
		String ErrorPrefix = errorPrefix + stringTable.decodeEntry(86);
		String CurStep = null;

		try
		{
			CurStep = "1";
			// The listener keeps a reference to this ImageStore and hands the clicked view on,
			// whose tag supplies the file name.
			ImgDest.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View Sender)
				{
					startImageActivity(Sender);
				}
			});
		}
		catch (Exception E)
		{
			throw new RuntimeException(ErrorPrefix + debugVersion + CurStep + "\n" + E.toString() + "]");
		}
	}
}
