package com.fensalor.aas.das;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

/** Starts the DAS stand-in, as the start does, on a temporary copy of the sample domain. */
public final class SampleDomain {

    private SampleDomain() {
    }

    public static Das start(TemporaryFolder tmp) throws Exception {
        return Das.start(copy(tmp));
    }

    /** A temporary copy of the sample domain, to change before it is started. */
    public static File copy(TemporaryFolder tmp) throws IOException {
        File dir = tmp.newFolder();
        Path source = Paths.get("stubs/mydomain");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = dir.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return dir;
    }

    /** The folder of the running domain. */
    public static Path root() {
        return Paths.get(System.getProperty("com.fensalor.aas.instanceRoot"));
    }

    /** domain.xml of the running domain, as written back. */
    public static String domainXml() throws IOException {
        return new String(Files.readAllBytes(root().resolve("config/domain.xml")), StandardCharsets.UTF_8);
    }
}
