/*
 * Translates installer messages and checks a downloaded update file before installation. Messages
 * are keyed by their Chinese text: text() returns that key unchanged for Chinese locales and maps
 * it to English or Russian otherwise. validateFile throws an IOException carrying such a
 * translated message at the first check that fails, and on success returns the canonical file.
 */
package org.bratedex.android;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

final class MdoPackageInstallPolicy {
  /**
   * 512 MiB is 536,870,912 bytes, and validateFile rejects only sizes strictly above it, so a file
   * of exactly this size passes.
   */
  static final long MAX_BYTES = 512L * 1024 * 1024;

  // Each row: Chinese source text, English, Russian.
  private static final String[][] COPY = {
    {"更新文件路径缺失，请重新下载", "Update file path is missing. Download again.",
      "Путь обновления отсутствует. Скачайте файл заново."},
    {"更新文件不在应用私有目录中，请重新下载", "Update file is outside private app storage. Download again.",
      "Файл обновления вне частного хранилища приложения. Скачайте заново."},
    {"更新文件不存在或不是普通文件，请重新下载",
      "Update file is missing or is not a regular file. Download again.",
      "Файл обновления отсутствует или не является обычным файлом. Скачайте заново."},
    {"更新文件为空，请重新下载", "Update file is empty. Download again.",
      "Файл обновления пуст. Скачайте заново."},
    {"更新文件超过 512 MiB 上限，无法安装", "Update file exceeds the 512 MiB limit and cannot be installed.",
      "Файл обновления превышает лимит 512 MiB и не может быть установлен."},
    {"正在验证更新包…", "Verifying update…", "Проверка обновления…"},
    {"安装应用更新", "Install app update", "Установить обновление"},
    {"更新包已通过校验。接下来由安卓系统确认安装，现有数据会保留。",
      "Update verified. Android will confirm installation; existing data is retained.",
      "Обновление проверено. Android запросит подтверждение установки; данные сохранятся."},
    {"取消", "Cancel", "Отмена"},
    {"继续", "Continue", "Продолжить"},
    {"无法验证安装包签名", "Cannot verify package signature", "Не удалось проверить подпись пакета"},
    {"更新包 hash 不匹配，请重新下载", "Update hash mismatch. Download again.",
      "Хеш обновления не совпадает. Скачайте заново."},
    {"更新包不属于当前应用", "Update is for a different app",
      "Обновление предназначено для другого приложения"},
    {"更新包签名与当前应用不同", "Update signature differs from the installed app",
      "Подпись обновления отличается от установленного приложения"},
    {"安卓系统不允许安装更低 versionCode 的更新包", "Android does not allow an update with a lower versionCode",
      "Android не разрешает установку обновления с меньшим versionCode"},
    {"未允许安装更新；原应用仍可使用。", "Update installation was not allowed. The existing app is still usable.",
      "Установка обновления не разрешена. Прежнее приложение доступно."},
    {"正在提交系统安装器…", "Sending to the system installer…", "Передача системному установщику…"},
    {"更新包在安装前发生变化", "Update package changed before installation",
      "Пакет обновления изменился перед установкой"},
    {"无法安装更新：", "Cannot install update: ", "Не удалось установить обновление: "},
    {"\n原应用仍可使用。", "\nThe existing app is still usable.",
      "\nПрежнее приложение по-прежнему доступно."},
    {"无法打开系统安装器", "Cannot open the system installer", "Не удалось открыть системный установщик"},
    {"更新未安装；原应用仍可使用。", "Update not installed. The existing app is still usable.",
      "Обновление не установлено. Прежнее приложение доступно."}
  };

  /**
   * Reads the JVM default locale on every call, so results follow locale changes made at runtime.
   */
  static String text(String source) {
    return text(source, Locale.getDefault());
  }

  static String text(String source, Locale locale) {
    String language = locale.getLanguage();
    if ("zh".equals(language)) return source;
    // Any language other than zh or ru, such as "fr" or an empty language, gets the English
    // column.
    int index = "ru".equals(language) ? 2 : 1;
    // Exact-match linear search on the Chinese key, so a source missing from the table comes back
    // unchanged, in Chinese, whatever the locale.
    for (String[] copy : COPY) if (copy[0].equals(source)) return copy[index];
    return source;
  }

  static File validateFile(File privateDirectory, File updateFile) throws IOException {
    if (privateDirectory == null || updateFile == null) {
      throw new IOException(text("更新文件路径缺失，请重新下载"));
    }
    // Canonicalizing both paths resolves ".." and symbolic links, so a path like root/../other
    // cannot pass the prefix test below; canonicalization can itself throw IOException.
    File privateRoot = privateDirectory.getCanonicalFile();
    File file = updateFile.getCanonicalFile();
    String rootPath = privateRoot.getPath();
    String filePath = file.getPath();
    // The appended separator stops a sibling such as /data/app2 from matching the root /data/app,
    // and it also rejects the root directory itself.
    if (!filePath.startsWith(rootPath + File.separator)) {
      throw new IOException(text("更新文件不在应用私有目录中，请重新下载"));
    }
    if (!file.isFile()) throw new IOException(text("更新文件不存在或不是普通文件，请重新下载"));
    long bytes = file.length();
    // Only regular files get here, so zero means an empty file.
    if (bytes <= 0) throw new IOException(text("更新文件为空，请重新下载"));
    if (bytes > MAX_BYTES) throw new IOException(text("更新文件超过 512 MiB 上限，无法安装"));
    // Returns the canonical file rather than the argument, so later steps use the resolved path.
    return file;
  }

  private MdoPackageInstallPolicy() {}
}
