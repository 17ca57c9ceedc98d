/*
 * Stands in for Android's DexFile under Robolectric, so code that lists the app's classes gets the
 * compiled host classes instead. The constructor ignores its file name. entries() walks the class
 * output directory, found from where ShymapApplication.class was loaded, and turns each .class
 * file into a dotted class name.
 */
package company.shymap;

import dalvik.system.DexFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's host has no dex file: Sugar ORM looks for its record classes by listing the app's
 * classes in it. This lists the app's compiled classes instead, as the installed app's dex would.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        // ShymapApplication sits in company/shymap, so three getParentFile calls climb from its
        // class file to the root that holds the company package.
        File root = new File(ShymapApplication.class.getResource("ShymapApplication.class").toURI())
                .getParentFile().getParentFile().getParentFile();
        List<String> names = new ArrayList<String>();
        list(root, root.getPath().length() + 1, names);
        return Collections.enumeration(names);
    }

    private static void list(File dir, int prefix, List<String> names) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                list(file, prefix, names);
            } else if (file.getName().endsWith(".class")) {
                String path = file.getPath();
                // Cutting off the root prefix and the 6-character .class suffix, then turning
                // separators into dots, maps root/company/shymap/Foo.class to company.shymap.Foo.
                // Nested classes keep their $ names.
                names.add(path.substring(prefix, path.length() - 6).replace(File.separatorChar, '.'));
            }
        }
    }
}
