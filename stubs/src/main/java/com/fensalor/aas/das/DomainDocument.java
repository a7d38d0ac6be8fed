/* Part of the DAS stand-in: domain.xml as an hk2-config document of ConfigBeans, written back after every commit. */
package com.fensalor.aas.das;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.config.ConfigBean;
import org.jvnet.hk2.config.ConfigModel;
import org.jvnet.hk2.config.DomDocument;
import org.jvnet.hk2.config.IndentingXMLStreamWriter;

class DomainDocument extends DomDocument<ConfigBean> {

    private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]+)}");

    private final File file;

    DomainDocument(ServiceLocator locator, File file) {
        super(locator);
        this.file = file;
        // ${name} is read as the system property of that name, where one is set.
        setTranslator(value -> {
            Matcher m = TOKEN.matcher(value);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String replacement = System.getProperty(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement == null ? m.group() : replacement));
            }
            m.appendTail(sb);
            return sb.toString();
        });
    }

    @Override
    public ConfigBean make(ServiceLocator locator, XMLStreamReader in, ConfigBean parent, ConfigModel model) {
        return new ConfigBean(locator, this, parent, model, in);
    }

    /** Writes a file beside domain.xml and moves it into place, so the file on disk is always whole. */
    synchronized void save() throws Exception {
        File next = new File(file.getPath() + ".new");
        try (OutputStream out = new FileOutputStream(next)) {
            XMLStreamWriter writer = new IndentingXMLStreamWriter(XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8"));
            writer.writeStartDocument("UTF-8", "1.0");
            writeTo(writer);
            writer.writeEndDocument();
            writer.close();
        }
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
}
