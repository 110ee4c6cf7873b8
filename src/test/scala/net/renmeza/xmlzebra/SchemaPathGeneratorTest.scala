/*
 * Tests the SchemaPathGenerator command line end to end. run launches it in a separate JVM with
 * the given arguments and captures the exit code and both streams through temporary files. paths
 * parses the captured output as XML and collects the path attributes. Each test then checks exit
 * codes, messages on standard error, namespace declarations and exact path strings produced from
 * schemas under the resources directory.
 */
package net.renmeza.xmlzebra

import _root_.java.io.{ByteArrayInputStream, File}
import _root_.java.nio.file.Files
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.w3c.dom.Element

/**
 * The object keeps its state in vars and main calls System.exit, so every case runs main in a
 * child JVM and reads its exit code, standard output and standard error.
 */
class SchemaPathGeneratorTest {

    /**
     * Relative, so it resolves against the working directory, which the child process inherits;
     * tests must run from the project root.
     */
    val resources = "src/test/resources/"

    case class Run(exitCode: Int, out: String, err: String)

    private def run(args: String*): Run = {
        val out = File.createTempFile("xmlzebra", ".out")
        val err = File.createTempFile("xmlzebra", ".err")
        // Reuses the running JVM's java executable and class path so the child can load the
        // generator; the test's arguments follow the main class name.
        val command = Seq(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                          "net.renmeza.xmlzebra.SchemaPathGenerator") ++ args
        // Output goes to files rather than pipes, so a child writing a lot cannot stall on a full
        // pipe buffer; waitFor blocks with no timeout until the child exits.
        val exitCode = new ProcessBuilder(command: _*).redirectOutput(out).redirectError(err).start.waitFor
        Run(exitCode, Files.readString(out.toPath), Files.readString(err.toPath))
    }

    /** Parses the document, so it must be well-formed, and gives every path attribute in order. */
    private def paths(document: String): Seq[String] = {
        // getElementsByTagName("*") lists elements in document order, so the result keeps output
        // order; elements without a path attribute yield an empty string and are dropped by the
        // filter.
        val nodes = DocumentBuilderFactory.newInstance.newDocumentBuilder
                        .parse(new ByteArrayInputStream(document.getBytes("UTF-8"))).getElementsByTagName("*")
        (0 until nodes.getLength).map(i => nodes.item(i).asInstanceOf[Element].getAttribute("path")).filter(_.nonEmpty)
    }

    @Test
    def generatesEveryConstructOfASchemaFile(): Unit = {
        val result = run(resources + "order.xsd")
        assertEquals(0, result.exitCode)
        assertTrue(result.out.contains("<xsp:ns prefix=\"o\">urn:order</xsp:ns>"))
        assertTrue(result.err.contains("INFO"))
        val found = paths(result.out)
        for (path <- Seq("/o:order/o:id[base=xs:string]",
                         "/o:order/@status[base=xs:string][default=new]?",
                         "/o:order/@status/xs:enumeration/@value=done",
                         "/o:order/@lang/xs:pattern/@value=[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*",
                         "/o:order/xs:choice[1..2]/xs:any",
                         "/o:order/xs:choice[1..2]/o:item/o:item*/...[recursion=o:Item]",
                         "/o:tree/o:tree?/...[recursion=]"))
            assertTrue(found.contains(path), path)
        // Patterns come first among the facets
        assertEquals(found.indexOf("/o:order/o:id[base=xs:string]/xs:pattern/@value=[A-Z]{3}") + 1,
                     found.indexOf("/o:order/o:id[base=xs:string]/xs:maxLength/@value=3"))
        // A derived type's entry takes its own attributes and the element's multiplicity
        for (path <- Seq("/o:part[xsi:type=o:BigPart]/@id[base=xs:string]?",
                         "/o:part[xsi:type=o:BigPart]/@weight[base=xs:decimal]",
                         "/o:order/o:memo[xsi:type=o:Code][base=xs:string]?"))
            assertTrue(found.contains(path), path)
    }

    @Test
    def writesEachSubstituteOnce(): Unit = {
        // Dropping facet entries leaves only the element paths under box, so comparing the whole
        // sequence checks both order and that no substitute appears twice.
        val found = paths(run(resources + "subst.xsd").out).filter(path => path.startsWith("/box/") && !path.contains("/xs:"))
        assertEquals(Seq("/box/head[base=xs:string]?", "/box/sub1[base=xs:string]?", "/box/sub2[base=xs:string]?",
                         "/box/tail[base=xs:decimal]"), found)
    }

    @Test
    def walksDirectoriesForSchemasAndWarnsOfMissingPaths(): Unit = {
        val result = run(resources + "dir", resources + "missing")
        assertEquals(0, result.exitCode)
        assertTrue(result.err.contains("file or directory does not exist: " + resources + "missing"))
        assertTrue(result.err.contains("No. of XML Schemas: 1"))
        assertEquals(Seq("/ns0:plain[base=xs:decimal]"), paths(result.out).filter(!_.contains("/xs:")))
    }

    @Test
    def writesToTheOutputFileNamedAfterO(): Unit = {
        val outFile = File.createTempFile("xmlzebra", ".xml")
        val result = run("-o", outFile.getPath, resources + "order.xsd")
        assertEquals(0, result.exitCode)
        assertEquals("", result.out)
        assertTrue(paths(Files.readString(outFile.toPath)).contains("/o:order"))

        // A bare -o gives exit code 1, an error on standard error and the usage text on standard
        // output.
        val missing = run("-o")
        assertEquals(1, missing.exitCode)
        assertTrue(missing.err.contains("Output file not specificied after '-o' flag"))
        assertTrue(missing.out.startsWith("Usage:"))
    }

    @Test
    def takesCommandLinePrefixesFirstAndNumbersUndeclaredOnes(): Unit = {
        val result = run("-xmlns:p=urn:order", resources + "order.xsd", resources + "dir")
        assertTrue(result.out.contains("<xsp:ns prefix=\"p\">urn:order</xsp:ns>"))
        assertTrue(result.out.contains("<xsp:ns prefix=\"ns0\">urn:plain</xsp:ns>"))
        // The command-line prefix p takes the place of the schema's own prefix o for urn:order.
        assertFalse(result.out.contains("prefix=\"o\""))
        val found = paths(result.out)
        assertTrue(found.contains("/p:order/p:id[base=xs:string]"))
        assertTrue(found.contains("/ns0:plain[base=xs:decimal]"))
    }

    @Test
    def keepsOnlyTheRootsNamed(): Unit = {
        val result = run("-root=o:order", "-root=*:plain", resources + "order.xsd", resources + "dir")
        // Keeping paths with no slash after the first character leaves only root entries, and
        // distinct collapses their repeats; the wildcard form still selects plain, whose prefix is
        // ns0.
        assertEquals(Seq("/o:order", "/ns0:plain[base=xs:decimal]"),
                     paths(result.out).filter(path => !path.substring(1).contains('/')).distinct)
    }
}
