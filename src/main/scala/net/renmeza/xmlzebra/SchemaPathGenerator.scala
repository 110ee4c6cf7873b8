/*
 * Reads XML Schema files and directories named on the command line, compiles them with XMLBeans
 * into one type system, and writes an XML document listing the instance paths that can start at
 * chosen global root elements. main fills shared mutable state first: the output stream, the
 * URI-to-prefix map, the root name filter and the parsed schemas. It then gives prefixes to target
 * namespaces, compiles, opens the xsp:schemaPaths element and passes control to
 * addGlobalElementPaths. addLocalElementPath, addContentModel, addAttributePaths and addSimpleType
 * then recurse, writing nested xsp elements to xmlout and passing down the path built so far and a
 * stack of complex types already entered. The private writers rely on xmlout and schemaTypeSystem,
 * which only main assigns.
 */
package net.renmeza.xmlzebra

import _root_.java.io._
import _root_.java.math.BigInteger
import javax.xml.stream.XMLOutputFactory
import javax.xml.stream.XMLStreamWriter
import javax.xml.namespace.QName
import org.apache.xmlbeans.{SchemaLocalAttribute, XmlObject, SchemaType, SchemaParticle, SchemaLocalElement, SchemaGlobalElement, SchemaTypeSystem, XmlBeans}
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import scala.collection.mutable.{ListBuffer, HashMap}

/**
 * Generate a list of all schema contructs that can appear as XPath like paths where the
 * predicate operator [] denotes an XML Schema construct. Element and group paths may be
 * annotated by a multiplicity being one of: ?, *, +, [i], [i..j] or [i..*]. Simple type
 * facets are given as xs:facet/@value=value steps. The paths are written as an XML document.
 */
object SchemaPathGenerator {

    val XSP_PREFIX = "xsp"

    val XSP_NS = "http://xml.schemapaths.example/2009/ns/schemaPath"

    val XSD_PREFIX = "xs"

    val XSD_NS = "http://www.w3.org/2001/XMLSchema"

    val XSI_PREFIX = "xsi"

    val XSI_NS = "http://www.w3.org/2001/XMLSchema-instance"

    /**
     * Command-line option prefix, followed by prefix=uri, or by a bare prefix that is then bound
     * to the empty namespace URI.
     */
    val XMLNS_FLAG = "-xmlns:"

    /**
     * Command-line option prefix, followed by prefix:local or *:local, naming one allowed root
     * element.
     */
    val ROOT_FLAG = "-root="

    /**
     * Null until main compiles the loaded schemas. addLocalElementPath reads it to search all
     * global types and global elements.
     */
    var schemaTypeSystem:SchemaTypeSystem = null

    /**
     * Standard output unless main replaces it with a file stream for the -o option.
     */
    var outStream:OutputStream = System.out

    var outputFactory:XMLOutputFactory = XMLOutputFactory.newInstance

    /**
     * Created by main only after all arguments are read, so nothing may be written before that
     * point.
     */
    var xmlout:XMLStreamWriter = null

    /**
     * Keys are the parsed schema documents; only the keys are used later, both to find target
     * namespaces and as the compiler input.
     */
    var schemaFiles:scala.collection.mutable.Map[XmlObject,File] = HashMap[XmlObject,File]()

    /**
     * Maps namespace URI to prefix, not prefix to URI, so each URI has at most one prefix.
     */
    var namespaces:scala.collection.mutable.Map[String,String] = HashMap[String,String]()
    // These calls run during object initialisation and must stay after the namespaces field, since
    // fields initialise in order. Because the first prefix set for a URI wins, a -xmlns option for
    // any of these three URIs is ignored.
    setNamespacePrefix(XSP_PREFIX, XSP_NS)
    setNamespacePrefix(XSD_PREFIX, XSD_NS)
    setNamespacePrefix(XSI_PREFIX, XSI_NS)

    /**
     * An empty list means every non-abstract global element is a root.
     */
    var rootElementNames:ListBuffer[String] = new ListBuffer[String]()

    /**
     * Suffix for generated prefixes: ns0, ns1 and so on.
     */
    var nsIndex = 0

    val log : Logger = LoggerFactory.getLogger(this.getClass)

    /**
     * Turns occurrence bounds into the path suffix, where a null maxOccurs means unbounded and a
     * null minOccurs gives "" whatever the max is. Examples: (1,1) gives "", (1,null) gives "+",
     * (0,1) gives "?", (0,null) gives "*", (3,3) gives "[3]", (2,null) gives "[2..*]", (2,5) gives
     * "[2..5]". In Scala, == on BigInteger calls equals, so all the tests compare values, not
     * references.
     */
    private def getMultiplicity(minOccurs:BigInteger, maxOccurs:BigInteger):String = {
        if (minOccurs == null)
            ""
        else if (BigInteger.ONE == minOccurs)
            if (maxOccurs == null)
                "+"
            else if (BigInteger.ONE == maxOccurs)
                ""
            else
                "[1.." + maxOccurs + "]"
        else if (BigInteger.ZERO == minOccurs)
            if (maxOccurs == null)
                "*"
            else if (BigInteger.ZERO == maxOccurs)
                "[0]"
            else if (BigInteger.ONE == maxOccurs)
                "?"
            else
                "[0.." + maxOccurs + "]"
        else if (maxOccurs == null)
            "[" + minOccurs + "..*]"
        else if (minOccurs == maxOccurs)
            "[" + minOccurs + "]"
        else
            "[" + minOccurs + ".." + maxOccurs + "]"
    }

    /**
     * Null and "" are treated alike, both for prefixes and for namespace URIs.
     */
    private def isEmpty(s:String):Boolean = { s == null || s.length == 0 }

    /**
     * The structural parameter type lets any XMLBeans component with getName be passed, called
     * through reflection. A no-namespace name yields "{}local", and a null component yields "".
     * Used only for ordering and for name equality between components.
     */
    private def expandedName(xmlDefn: { def getName(): QName }) = {
        if (xmlDefn == null)
            ""
        else {
            val name = xmlDefn.getName
            "{" + name.getNamespaceURI + "}" + name.getLocalPart
        }
    }

    /** Prefixed name of a schema component, or {namespace}local if its namespace has no prefix. */
    private def qName(xmlDefn: { def getName(): QName }) = {
        // With xs mapped, the string type gives "xs:string". A no-namespace name without a prefix
        // gives just the local part. Null, or a component with no name such as an anonymous type,
        // gives "".
        if (xmlDefn == null || xmlDefn.getName == null)
            ""
        else {
            val name = xmlDefn.getName
            // The map is keyed by URI, so an unmapped namespace yields "" and falls through to the
            // braced form below.
            val prefix = namespaces.getOrElse(name.getNamespaceURI, "")
            if (isEmpty(prefix))
                if (isEmpty(name.getNamespaceURI))
                    name.getLocalPart
                else
                    "{" + name.getNamespaceURI + "}" + name.getLocalPart
            else
                prefix + ":" + name.getLocalPart
        }
    }

    /** Orders schema components by {namespace}local. */
    private def compareQNames(x: { def getName(): QName }, y: { def getName(): QName }) = expandedName(x) < expandedName(y)

    /**
     * Matching is on the file name suffix only and is case-sensitive, so a file ending ".XSD" is
     * not loaded.
     */
    private def isSchema(file:File):Boolean = {
        return file.getName.endsWith(".xsd")
    }

    /**
     * Directories are walked recursively. A file that fails to parse is skipped with a warning.
     */
    private def loadFile(file:File):Unit = {
        log.debug("loadFile: " + file.getAbsolutePath)
        if (file.isDirectory) {
            for (file <- file.listFiles)
                loadFile(file)
        } else if (isSchema(file)) {
            // Catching Throwable means any parse failure, including errors, only skips this file
            // rather than ending the run.
            val xmlSchemaOption = try { Some(XmlObject.Factory.parse(file)) }
            catch { case e:Throwable => log.warn("skipping schema that cannot be parsed: " + file.getPath + ": " + e); None }
            xmlSchemaOption match {
                case Some(xmlObject) if (xmlObject ne null) =>
                    log.debug("... loaded")
                    // Directory entries are visited in the order listFiles returns them. Nothing
                    // downstream depends on insertion order, because prefix assignment sorts URIs.
                    schemaFiles.put(xmlObject, file)
                case _ =>
            }
        }
    }

    /**
     * Some only when the type has the facet and the facet has a string value; otherwise nothing is
     * written for it.
     */
    private def getFacetValue(schemaType: SchemaType, facetEnum: Int): Option[String] = {
        val facet = schemaType.getFacet(facetEnum)
        if (facet != null) {
            val facetValue = facet.getStringValue
            if (facetValue != null) Some(facetValue) else None
        } else None
    }

    private def addFacetValue(schemaType: SchemaType, facetEnum: Int, facetName:String, parentPath:String):Unit = {
        getFacetValue(schemaType, facetEnum) match {
            case Some(facetValue) =>
                xmlout.writeStartElement(XSP_PREFIX, facetName, XSP_NS)
                xmlout.writeAttribute("value", facetValue)
                xmlout.writeAttribute("path", parentPath + "/xs:" + facetName + "/@value=" + facetValue)
                xmlout.writeEndElement
            case None =>
        }
    }

    /**
     * The output order is fixed: patterns, the three length facets, enumerations, digit facets,
     * then the lower and upper bounds. Patterns keep the order getPatterns returns.
     */
    private def addFacets(schemaType: SchemaType, parentPath: String): Unit = {
        for (pattern <- schemaType.getPatterns) {
            xmlout.writeStartElement(XSP_PREFIX, "pattern", XSP_NS)
            xmlout.writeAttribute("value", pattern)
            xmlout.writeAttribute("path", parentPath + "/xs:pattern/@value=" + pattern)
            xmlout.writeEndElement
        }
        addFacetValue(schemaType, SchemaType.FACET_MIN_LENGTH, "minLength", parentPath)
        addFacetValue(schemaType, SchemaType.FACET_LENGTH, "length", parentPath)
        addFacetValue(schemaType, SchemaType.FACET_MAX_LENGTH, "maxLength", parentPath)
        if (schemaType.getEnumerationValues != null)
            // Enumeration values are sorted as strings, so "10" comes before "9".
            for (enumeration <- schemaType.getEnumerationValues.toList.sortWith((x, y) => x.getStringValue < y.getStringValue)) {
                val enumerationValue = enumeration.getStringValue
                xmlout.writeStartElement(XSP_PREFIX, "enumeration", XSP_NS)
                xmlout.writeAttribute("value", enumerationValue)
                xmlout.writeAttribute("path", parentPath + "/xs:enumeration/@value=" + enumerationValue)
                xmlout.writeEndElement
            }
        addFacetValue(schemaType, SchemaType.FACET_TOTAL_DIGITS, "totalDigits", parentPath)
        addFacetValue(schemaType, SchemaType.FACET_FRACTION_DIGITS, "fractionDigits", parentPath)
        addFacetValue(schemaType, SchemaType.FACET_MIN_INCLUSIVE, "minInclusive", parentPath)
        addFacetValue(schemaType, SchemaType.FACET_MIN_EXCLUSIVE, "minExclusive", parentPath)
        addFacetValue(schemaType, SchemaType.FACET_MAX_EXCLUSIVE, "maxExclusive", parentPath)
        addFacetValue(schemaType, SchemaType.FACET_MAX_INCLUSIVE, "maxInclusive", parentPath)
    }

    /**
     * The require throws IllegalArgumentException if called with a type that has neither simple
     * type nor simple content. Both callers check this before calling.
     */
    private def addSimpleType(simpleType: SchemaType, parentPath: String) {
        require(simpleType.isSimpleType ||
               simpleType.getContentType == SchemaType.SIMPLE_CONTENT)
        // Only the atomic variety produces facet entries. Any other variety falls through to the
        // last case and writes nothing.
        simpleType.getSimpleVariety match {
            case SchemaType.ATOMIC => {
                    // The facets of an atomic type, including any base type (be it
                    // simple or complex) are added
                    addFacets(simpleType, parentPath)
                }
            case SchemaType.UNION => {
                    xmlout.writeStartElement(XSP_PREFIX, "simpleType", XSP_NS)
                    xmlout.writeAttribute("TODO", "UNION")
                    xmlout.writeAttribute("path", parentPath + "/xs:simpleType[TODO=UNION]")
                    xmlout.writeEndElement
                }
            case SchemaType.LIST => {
                    xmlout.writeStartElement(XSP_PREFIX, "simpleType", XSP_NS)
                    xmlout.writeAttribute("TODO", "LIST")
                    xmlout.writeAttribute("path", parentPath + "/xs:simpleType[TODO=LIST]")
                    xmlout.writeEndElement
                }
            case _ =>
        }
    }

    private def addAttributePaths(schemaType: SchemaType, parentPath: String) {
        val attributeModel = schemaType.getAttributeModel
        if (attributeModel != null &&
            attributeModel.getAttributes != null)
            for (attribute <- attributeModel.getAttributes.toList.sortWith((x, y) => compareQNames(x, y))) {
                val attributeName = qName(attribute)
                // Any use value other than the three known constants is written as "???".
                val use =
                    attribute.getUse match {
                        case SchemaLocalAttribute.OPTIONAL => "optional"
                        case SchemaLocalAttribute.REQUIRED => "required"
                        case SchemaLocalAttribute.PROHIBITED => "prohibited"
                        case _ => "???"
                    }
                val path = parentPath + "/@" + attributeName
                log.debug("path: " + path)
                xmlout.writeStartElement(XSP_PREFIX, "attribute", XSP_NS)
                xmlout.writeAttribute("name", attributeName)
                xmlout.writeAttribute("use", use)
                // The default and fixed branches are exclusive. A fixed value is read from
                // getDefaultText just as a default is.
                if (attribute.isDefault && !attribute.isFixed())
                    xmlout.writeAttribute("default", attribute.getDefaultText)
                if (attribute.isFixed)
                    xmlout.writeAttribute("fixed", attribute.getDefaultText)
                if (attribute.getType.getSimpleVariety == SchemaType.ATOMIC)
                    xmlout.writeAttribute("base", qName(attribute.getType.getPrimitiveType))
                // Unlike the base attribute above, the path always carries a base predicate. For a
                // non-atomic type qName turns a null primitive type into "", giving "[base=]".
                xmlout.writeAttribute("path",
                        path +
                        "[base=" + qName(attribute.getType.getPrimitiveType) + "]" +
                        (if (attribute.isDefault() && !attribute.isFixed()) "[default=" + attribute.getDefaultText + "]"
                         else "") +
                        (if (attribute.isFixed()) "[fixed=" + attribute.getDefaultText + "]"
                         else "") +
                        (if (attribute.getUse == SchemaLocalAttribute.OPTIONAL) "?"
                         else "")
                )
                // Runs before writeEndElement, so facet entries become children of this attribute
                // entry. Attribute types in XML Schema are simple, which satisfies the require in
                // addSimpleType.
                addSimpleType(attribute.getType, path)
                xmlout.writeEndElement
            }
    }

    /**
     * Children are visited in schema order with the same path and type stack; only element
     * particles can push onto the stack.
     */
    private def addContentModelChildren(contentModel: SchemaParticle, parentPath: String, complexTypeStack: List[SchemaType]) {
        for (child <- contentModel.getParticleChildren)
            addContentModel(child, parentPath, complexTypeStack)
    }

    private def addContentModel(contentModel: SchemaParticle, parentPath: String, complexTypeStack: List[SchemaType]) {
        // These strings feed the minOccurs and maxOccurs output attributes. A bound of exactly 1
        // is omitted, and a null max becomes "unbounded". So a 0..unbounded particle gets
        // minOccurs="0", maxOccurs="unbounded", and the suffix "*".
        val minOccurs = if (contentModel.getMinOccurs == null) null
                        else if (contentModel.getMinOccurs == BigInteger.ONE) null
                        else contentModel.getMinOccurs.toString
        val maxOccurs = if (contentModel.getMinOccurs == null) null
                        else if (contentModel.getMaxOccurs == BigInteger.ONE) null
                        else if (contentModel.getMaxOccurs == null) "unbounded"
                        else contentModel.getMaxOccurs.toString
        // Compositors write a wrapper xsp element and recurse into their children. Element
        // particles delegate to addLocalElementPath, and wildcards write a single leaf.
        contentModel.getParticleType match {
            case SchemaParticle.ALL =>
                val multiplicity = getMultiplicity(contentModel.getMinOccurs, contentModel.getMaxOccurs)
                val path = parentPath + "/xs:all" + multiplicity
                log.debug("path: " + path)
                xmlout.writeStartElement(XSP_PREFIX, "all", XSP_NS)
                if (minOccurs != null)
                    xmlout.writeAttribute("minOccurs", minOccurs)
                if (maxOccurs != null)
                    xmlout.writeAttribute("maxOccurs", maxOccurs)
                xmlout.writeAttribute("path", path)
                addContentModelChildren(contentModel, path, complexTypeStack)
                xmlout.writeEndElement

            case SchemaParticle.CHOICE =>
                val multiplicity = getMultiplicity(contentModel.getMinOccurs, contentModel.getMaxOccurs)
                val path = parentPath + "/xs:choice" + multiplicity
                log.debug("path: " + path)
                xmlout.writeStartElement(XSP_PREFIX, "choice", XSP_NS)
                if (minOccurs != null)
                    xmlout.writeAttribute("minOccurs", minOccurs)
                if (maxOccurs != null)
                    xmlout.writeAttribute("maxOccurs", maxOccurs)
                xmlout.writeAttribute("path", path)
                addContentModelChildren(contentModel, path, complexTypeStack)
                xmlout.writeEndElement

            case SchemaParticle.SEQUENCE =>
                val multiplicity = getMultiplicity(contentModel.getMinOccurs, contentModel.getMaxOccurs)
                // A sequence occurring exactly once adds no path step, though it is still wrapped
                // in xsp:sequence. So a 1..1 sequence holding po:item under "/po:order" gives
                // "/po:order/po:item", while a 0..1 sequence gives
                // "/po:order/xs:sequence?/po:item".
                val path = if (multiplicity == "") parentPath else (parentPath + "/xs:sequence" + multiplicity)
                log.debug("path: " + path)
                xmlout.writeStartElement(XSP_PREFIX, "sequence", XSP_NS)
                if (minOccurs != null)
                    xmlout.writeAttribute("minOccurs", minOccurs)
                if (maxOccurs != null)
                    xmlout.writeAttribute("maxOccurs", maxOccurs)
                xmlout.writeAttribute("path", path)
                addContentModelChildren(contentModel, path, complexTypeStack)
                xmlout.writeEndElement

            case SchemaParticle.ELEMENT =>
                val element = contentModel.asInstanceOf[SchemaLocalElement]
                // The empty parameter map makes the element's own occurrence bounds apply.
                addLocalElementPath(element, parentPath, complexTypeStack, Map[String,BigInteger]())

            case SchemaParticle.WILDCARD => {
                    val multiplicity = getMultiplicity(contentModel.getMinOccurs, contentModel.getMaxOccurs)
                    // For example, an optional wildcard under "/po:order" gives
                    // "/po:order/xs:any?".
                    val path = parentPath + "/xs:any" + multiplicity
                    log.debug("path: " + path)
                    xmlout.writeStartElement(XSP_PREFIX, "any", XSP_NS)
                    if (minOccurs != null)
                        xmlout.writeAttribute("minOccurs", minOccurs)
                    if (maxOccurs != null)
                        xmlout.writeAttribute("maxOccurs", maxOccurs)
                    xmlout.writeAttribute("namespace", "TODO")
                    xmlout.writeAttribute("processContents", "TODO")
                    xmlout.writeAttribute("path", path)
                    xmlout.writeEndElement
                }

            // Any other particle type writes nothing.
            case _ =>
        }
    }

    /**
     * Walks the getBaseType chain upward and is true only when baseType is a strict ancestor; a
     * type is not counted as deriving from itself. Each step counts, whether by extension or by
     * restriction, and the walk stops when the base is null.
     */
    private def isExtensionTypeOf(baseType:SchemaType, someType:SchemaType):Boolean = {
        val base = someType.getBaseType
        if (base == null)
            false
        else if (base == baseType)
            true
        else
            isExtensionTypeOf(baseType, base)
    }

    /**
     * Writes up to three kinds of entries for one element. First comes an entry for its declared
     * type, then one entry per non-abstract global type derived from that type, then recursive
     * calls for substitution group members. parameters may carry minOccurs and maxOccurs, which
     * override the element's own bounds; substitutes use this to take the head element's
     * multiplicity.
     */
    private def addLocalElementPath(element: SchemaLocalElement, parentPath: String, complexTypeStack: List[SchemaType], parameters:scala.collection.Map[String,BigInteger]) {
        
        val elementName = qName(element)
        log.debug("element: " + elementName + ", type: " + element.getType)
        val hasSimpleType = element.getType.isSimpleType || element.getType.getContentType == SchemaType.SIMPLE_CONTENT
        val hasSimpleAtomicType = hasSimpleType && element.getType.getSimpleVariety == SchemaType.ATOMIC
        // Mixed content counts as having elements, so mixed types also get their content model
        // expanded.
        val hasElements = !hasSimpleType &&
                (element.getType.getContentType == SchemaType.ELEMENT_CONTENT ||
                 element.getType.getContentType == SchemaType.MIXED_CONTENT)
        
        // A key present in parameters wins even if its value is null; otherwise the element's own
        // bound is used.
        val minOccurs:BigInteger = parameters.getOrElse("minOccurs", element.getMinOccurs)
        val minOccursString = if (minOccurs == null) null
                              else if (minOccurs == BigInteger.ONE) null
                              else minOccurs.toString
        val maxOccurs:BigInteger = parameters.getOrElse("maxOccurs", element.getMaxOccurs)
        // For example, bounds 0 and unbounded give "0" and "unbounded", while bounds 1 and 1 leave
        // both strings null, so neither output attribute is written.
        val maxOccursString = if (minOccurs == null) null
                              else if (maxOccurs == BigInteger.ONE) null
                              else if (maxOccurs == null) "unbounded"
                              else maxOccurs.toString

        if (hasSimpleAtomicType)
            log.debug("element primitive type: " + element.getType.getPrimitiveType)
        
        // The base predicate names the primitive type, not the declared one. An element po:qty of
        // type xs:int occurring 1..unbounded gets "/po:order/po:qty[base=xs:decimal]+".
        val path = parentPath + "/" + qName(element) +
                   // The base type is given if the type is simple, or simple content, and atomic
                   (if (hasSimpleAtomicType) "[base=" + qName(element.getType.getPrimitiveType) + "]"
                    else "") +
                   (if (element.isDefault() && !element.isFixed()) "[default=" + element.getDefaultText + "]"
                    else "") +
                   (if (element.isFixed()) "[fixed=" + element.getDefaultText + "]"
                    else "") +
                   getMultiplicity(minOccurs, maxOccurs)
        log.debug("path: " + path)

        // An abstract element gets no entry of its own and no derived-type entries, but the
        // substitution search below still runs for it.
        if (!element.isAbstract) {
            // An abstract type gets no entry of its own, but its non-abstract derived types are
            // still listed below.
            if (!element.getType.isAbstract) {
                xmlout.writeStartElement(XSP_PREFIX, "element", XSP_NS)
                xmlout.writeAttribute("name", elementName)
                if (minOccursString != null)
                    xmlout.writeAttribute("minOccurs", minOccursString)
                if (maxOccursString != null)
                    xmlout.writeAttribute("maxOccurs", maxOccursString)
                if (hasSimpleType) {
                    if (element.isDefault && !element.isFixed())
                        xmlout.writeAttribute("default", element.getDefaultText)
                    if (element.isFixed)
                        xmlout.writeAttribute("fixed", element.getDefaultText)
                    if (hasSimpleAtomicType)
                        xmlout.writeAttribute("base", qName(element.getType.getPrimitiveType))
                } else if (element.getType.getContentType == SchemaType.MIXED_CONTENT)
                    xmlout.writeAttribute("mixed", "true")
                xmlout.writeAttribute("path", path)
                // Facets are written before attributes, so they come first among this entry's
                // children.
                if (hasSimpleType)
                    addSimpleType(element.getType, path)
                addAttributePaths(element.getType, path)
                if (!hasSimpleType &&
                    hasElements) {
                    // The stack holds the complex types entered on the current branch. If this
                    // type is already there, a recursion marker is written instead of expanding it
                    // again, which stops endless descent through a recursive type. Otherwise the
                    // type is pushed for the call.
                    if (complexTypeStack.contains(element.getType)) {
                        xmlout.writeStartElement(XSP_PREFIX, "recursion", XSP_NS)
                        xmlout.writeAttribute("type", qName(element.getType))
                        xmlout.writeAttribute("path", path + "/...[recursion=" + qName(element.getType) + "]")
                        xmlout.writeEndElement
                    } else
                        addContentModel(element.getType.getContentModel, path, element.getType :: complexTypeStack)
                }
                xmlout.writeEndElement
            }

            // Derived types are listed only when the declared type neither blocks nor finalises
            // extension.
            if (!element.getType.blockExtension && !element.getType.finalExtension) {
                // Find all extensions of this element's type
                var extensionTypes:List[SchemaType] = Nil
                // Every global type is scanned on each call, so anonymous types never appear here.
                // The list is built by prepending and then sorted by expanded name.
                for (globalType <- schemaTypeSystem.globalTypes
                     if isExtensionTypeOf(element.getType, globalType) && !globalType.isAbstract)
                    extensionTypes = globalType :: extensionTypes
                for (extensionType <- extensionTypes.sortWith((x, y) => compareQNames(x, y))) {
                    log.debug("extension type " + qName(extensionType) + " for type " + qName(element.getType))
                    
                    val extHasSimpleType =
                        extensionType.isSimpleType ||
                        extensionType.getContentType == SchemaType.SIMPLE_CONTENT
                    val extHasSimpleAtomicType =
                        extHasSimpleType &&
                        extensionType.getSimpleVariety == SchemaType.ATOMIC
                    
                    // Like the main path, but with an xsi:type predicate after the element name,
                    // for example "/po:order/po:addr[xsi:type=po:USAddress]". Default, fixed and
                    // multiplicity come from the element itself, not from the derived type.
                    val extPath = parentPath + "/" + qName(element) + "[xsi:type=" + qName(extensionType) + "]" +
                           // The base type is given if the type is simple, or simple content, and atomic
                           (if (extHasSimpleAtomicType) "[base=" + qName(extensionType.getPrimitiveType) + "]"
                            else "") +
                           (if (element.isDefault() && !element.isFixed()) "[default=" + element.getDefaultText + "]"
                            else "") +
                           (if (element.isFixed()) "[fixed=" + element.getDefaultText + "]"
                            else "") +
                           getMultiplicity(minOccurs, maxOccurs)
                   log.debug("path: " + extPath)
                    val extHasElements =
                        extensionType.getContentType == SchemaType.ELEMENT_CONTENT ||
                        extensionType.getContentType == SchemaType.MIXED_CONTENT
                    xmlout.writeStartElement(XSP_PREFIX, "element", XSP_NS)
                    xmlout.writeAttribute("name", elementName)
                    xmlout.writeAttribute("xsi:type", qName(extensionType))
                    if (minOccursString != null)
                        xmlout.writeAttribute("minOccurs", minOccursString)
                    if (maxOccursString != null)
                        xmlout.writeAttribute("maxOccurs", maxOccursString)
                    if (extHasSimpleType) {
                        if (element.isDefault && !element.isFixed())
                            xmlout.writeAttribute("default", element.getDefaultText)
                        if (element.isFixed)
                            xmlout.writeAttribute("fixed", element.getDefaultText)
                        if (extHasSimpleAtomicType)
                            xmlout.writeAttribute("base", qName(extensionType.getPrimitiveType))
                    } else if (extensionType.getContentType == SchemaType.MIXED_CONTENT)
                        xmlout.writeAttribute("mixed", "true")
                    xmlout.writeAttribute("path", extPath)
                    addAttributePaths(extensionType, extPath)
                    if (extHasElements) {
                        // Uses the same stack check as for the declared type, keyed on the derived
                        // type.
                        if (complexTypeStack.contains(extensionType)) {
                            xmlout.writeStartElement(XSP_PREFIX, "recursion", XSP_NS)
                            xmlout.writeAttribute("type", qName(extensionType))
                            xmlout.writeEndElement
                        } else
                            addContentModel(extensionType.getContentModel, extPath, extensionType :: complexTypeStack)
                    }
                    xmlout.writeEndElement
                }
            }
        }
        // This runs for abstract elements too, which is how an abstract head is replaced by its
        // concrete substitutes.
        log.debug("about to check for substitutions for '" + qName(element) + "'")
        // Add substitutions
        element match {
            // A global element matches the members whose substitutionGroup is this very object.
            // Only direct members are added; each member's own members are reached when the
            // recursive call handles that member.
            case candidateElement: SchemaGlobalElement =>
                log.debug("checking for substitutions for '" + qName(candidateElement) + "'")
                // Sorting by expanded name before filtering keeps the output order independent of
                // the type system's order.
                for (globalElement <-
                         schemaTypeSystem.globalElements.toList
                             .sortWith((x, y) => compareQNames(x, y))
                             .filter(globalElement => globalElement.substitutionGroup == candidateElement && !globalElement.isAbstract))
                    {
                        log.debug("adding substitution '" + qName(globalElement) + "'")
                        // Passing this element's bounds makes each substitute carry the head's
                        // multiplicity. For example, a head occurring 0..unbounded gives a
                        // substitute path ending in "*".
                        addLocalElementPath(globalElement, parentPath, complexTypeStack,
                                            Map[String,BigInteger]("minOccurs" -> minOccurs,
                                                                   "maxOccurs" -> maxOccurs))
                    }
            case _ =>
                // A local element is only reached through addContentModel, which is always called
                // with the enclosing complex type pushed, so the stack is non-empty here and its
                // head is the type whose content model holds this element. Its element property
                // accepts this name and all substitutes; only the direct ones are added here, as
                // above, and chains are followed through them.
                val substitutionQNames = complexTypeStack.head.getElementProperty(element.getName).acceptedNames
                if (substitutionQNames.length >= 1) {
                    log.debug("checking for substitutions for '" + qName(element) + "'")
                    for (globalElement <-
                             schemaTypeSystem.globalElements.toList
                                 .sortWith((x, y) => compareQNames(x, y))
                                 .filter(globalElement => {
                                     // Names are compared by expanded name rather than identity,
                                     // because element here is a local particle and never the same
                                     // object as the global head.
                                     substitutionQNames.contains(globalElement.getName) && !globalElement.isAbstract &&
                                     expandedName(globalElement.substitutionGroup) == expandedName(element)
                                 }))
                        {
                            log.debug("adding substitution '" + qName(globalElement) + "'")
                            addLocalElementPath(globalElement, parentPath, complexTypeStack,
                                                Map[String,BigInteger]("minOccurs" -> minOccurs,
                                                                       "maxOccurs" -> maxOccurs))
                        }
                }
        }
    }

    /**
     * Picks the roots and writes the paths under each one. With no -root options every
     * non-abstract global element is a root. Otherwise a name matches either as prefix:local,
     * using the prefix mapped to its namespace, or as *:local, which matches the local name in any
     * namespace.
     */
    private def addGlobalElementPaths(schemaTypeSystem:SchemaTypeSystem):Unit = {
        log.info("No. of global elements: " + schemaTypeSystem.globalElements.length)
        val rootElements:ListBuffer[SchemaGlobalElement] = new ListBuffer[SchemaGlobalElement]()
        for (globalElement <- schemaTypeSystem.globalElements.toList
                                  .sortWith((x, y) => compareQNames(x, y))
                                  .filter(globalElement => !globalElement.isAbstract)) {
            // namespaces(uri) throws if the URI has no prefix. main gives a prefix to every target
            // namespace of the loaded schemas before this runs.
            val rootNamespaceUri = globalElement.getName.getNamespaceURI
            val rootPrefix = if (isEmpty(rootNamespaceUri)) ""
                             else namespaces(rootNamespaceUri) + ":"
            val rootQualifiedName = rootPrefix + globalElement.getName.getLocalPart
            val genericRootQualifiedName = "*:" + globalElement.getName.getLocalPart
            if (rootElementNames.isEmpty ||
                rootElementNames.contains(rootQualifiedName) ||
                rootElementNames.contains(genericRootQualifiedName)) {
                rootElements += globalElement
            }
        }
        log.info("No. of root elements: " + rootElements.size)
        for (globalElement <- rootElements) {
            val rootNamespaceUri = globalElement.getName.getNamespaceURI
            val rootPrefix = if (isEmpty(rootNamespaceUri)) ""
                             else namespaces(rootNamespaceUri) + ":"
            val rootQualifiedName = rootPrefix + globalElement.getName.getLocalPart
            log.info("Root element: " + rootQualifiedName)
            // An empty parent path makes each root's first step "/prefix:local". The type stack
            // and the parameter map both start empty.
            addLocalElementPath(globalElement, "", List[SchemaType](), Map[String,BigInteger]())
        }
    }

    /**
     * Writes one xsp:ns entry per mapped URI, sorted by URI, with the prefix as an attribute and
     * the URI as text. The xsp namespace itself is left out.
     */
    private def addNamespacePrefixes(namespaces:scala.collection.Map[String,String]):Unit = {
        val uris = namespaces.keySet.toList.sortWith((x, y) => x < y)
        for (uri <- uris.filter(uri => uri != XSP_NS)) {
            xmlout.writeStartElement(XSP_PREFIX, "ns", XSP_NS)
            xmlout.writeAttribute("prefix", namespaces(uri))
            xmlout.writeCharacters(uri)
            xmlout.writeEndElement
        }
    }

    /**
     * The first prefix set for a URI wins, and a null or empty prefix is ignored.
     */
    private def setNamespacePrefix(prefix:String, namespaceUri:String) {
        if (prefix != null &&
            prefix.length >= 1 &&
            // Ensure only one prefix per namespace URI
            !namespaces.contains(namespaceUri))
            namespaces.put(namespaceUri, prefix)
    }

    /**
     * Arguments are read in order. "-o file" is recognised only as the first argument; after it,
     * -xmlns options, -root options and schema paths may mix. Since -xmlns prefixes are recorded
     * before any schema-derived prefix, they take precedence for their URIs. Every failure,
     * whether in argument handling, compilation or output, ends in the catch below with exit
     * status 1.
     */
    def main(args:Array[String]) {
        try {
            if (args.length == 0) {
                usage
                System.exit(1)
            }
            var argIndex = 0
            if (args(argIndex) == "-o") {
                argIndex += 1
                if (argIndex >= args.length) {
                    log.error("Output file not specificied after '-o' flag")
                    usage
                    System.exit(1)
                }
                val outFile = new File(args(argIndex))
                argIndex += 1
                // Only an existing file that is not writable is rejected; a missing file is
                // created by FileOutputStream.
                if (outFile.exists && !outFile.canWrite) {
                    log.error("Cannot write to output file: " + outFile.getAbsolutePath)
                    usage
                    System.exit(1)
                }
                outStream = new FileOutputStream(outFile)
            }
            while (argIndex < args.length) {
                if (args(argIndex).startsWith(XMLNS_FLAG)) {
                    val prefixAndUri = args(argIndex).substring(XMLNS_FLAG.length)
                    if (prefixAndUri.length >= 1) {
                        // The text is split at the first '=', so "-xmlns:po=urn:a=b" binds po to
                        // "urn:a=b".
                        if (prefixAndUri.contains('=')) {
                            val equalsIndex = prefixAndUri.indexOf('=')
                            setNamespacePrefix(prefixAndUri.substring(0, equalsIndex),
                                               prefixAndUri.substring(equalsIndex + 1))
                        } else
                            setNamespacePrefix(prefixAndUri, "")
                    }
                }
                else if (args(argIndex).startsWith(ROOT_FLAG)) {
                    val qualifiedName = args(argIndex).substring(ROOT_FLAG.length)
                    if (qualifiedName.length >= 1) {
                        rootElementNames += qualifiedName
                    }
                } else {
                    val file = new File(args(argIndex))
                    // A missing path is logged and skipped; the run continues with the other
                    // arguments.
                    if (file.exists)
                        loadFile(file)
                    else
                        log.warn("file or directory does not exist: " + args(argIndex))
                }
                argIndex += 1
            }
            log.info("No. of XML Schemas: " + schemaFiles.size)
            xmlout = outputFactory.createXMLStreamWriter(outStream, "UTF-8")

            val unprefixedNamespacesUris = new ListBuffer[String]()
            // A target namespace that has no prefix yet takes the first xmlns:p declaration on the
            // schema root whose value equals it. If none is found, the namespace waits for a
            // generated prefix. A parsed file that is not a schema document makes the cast throw
            // and ends the run through the catch below.
            for (schema <- schemaFiles.keySet) {
                val targetNamespace = schema.asInstanceOf[SchemaDocument].getSchema.getTargetNamespace
                // Some schemas do not specify a target namespace.
                if (targetNamespace != null) {
                    if (!namespaces.contains(targetNamespace)) {
                        var nsPrefix:String = ""
                        val document = schema.asInstanceOf[SchemaDocument].getDomNode.asInstanceOf[org.w3c.dom.Document]
                        val root = document.getDocumentElement
                        val attributes = root.getAttributes
                        // The guard stops the scan once a prefix has been found, so the first
                        // matching declaration in attribute order is used.
                        for (attrIndex <- 0 until attributes.getLength
                             if nsPrefix == "") {
                            val attribute = attributes.item(attrIndex).asInstanceOf[org.w3c.dom.Attr]
                            val value = attribute.getValue
                            if (value == targetNamespace &&
                                attribute.getName.startsWith("xmlns:")) {
                                nsPrefix = attribute.getName.substring("xmlns:".length)
                                if (nsPrefix == null) nsPrefix = ""
                            }
                        }
                        if (nsPrefix == "") {
                            unprefixedNamespacesUris += targetNamespace
                        } else {
                            setNamespacePrefix(nsPrefix, targetNamespace)
                        }
                    }
                }
            }
            // Sorting makes the generated ns0, ns1 assignment independent of map order. A URI
            // listed twice, because two schemas share it, still advances nsIndex on its ignored
            // second call, giving ns0 then ns2.
            for (targetNamespace <- unprefixedNamespacesUris.toList.sortWith((x, y) => x < y)) {
                setNamespacePrefix("ns" + nsIndex, targetNamespace)
                nsIndex = nsIndex + 1
            }

            // Compiles all loaded schemas together against the built-in types, so cross-file
            // references resolve. A compilation error throws and ends in the catch below.
            schemaTypeSystem = XmlBeans.compileXsd(schemaFiles.keySet.toArray[XmlObject], XmlBeans.getBuiltinTypeSystem, null)
            xmlout.writeStartDocument("UTF-8", "1.0")
            xmlout.writeStartElement(XSP_PREFIX, "schemaPaths", XSP_NS)
            xmlout.writeNamespace(XSP_PREFIX, XSP_NS)
            xmlout.writeNamespace(XSD_PREFIX, XSD_NS)
            xmlout.writeNamespace(XSI_PREFIX, XSI_NS)
            // The prefix list is written before any path, as the first children of the root.
            addNamespacePrefixes(namespaces)

            addGlobalElementPaths(schemaTypeSystem)

            xmlout.writeEndElement
            xmlout.writeEndDocument
            xmlout.flush
            log.info("Done.")
        } catch {
            // Prints the stack trace and heap sizes rounded to the nearest MiB. For example,
            // 100,000,000 bytes plus 524,288 bytes, divided by 1,048,576, gives 95.
            case e:Throwable => {
                val freeMem = Runtime.getRuntime.freeMemory
                val totalMem = Runtime.getRuntime.totalMemory
                val totalMeg = (totalMem + 512*1024)/(1024*1024)
                val freeMeg =  (freeMem + 512*1024)/(1024*1024)
                e.printStackTrace
                println("Memory: total = " + totalMeg + "M, free = " + freeMeg + "M")
                System.exit(1)
            }
        }
    }

    /**
     * Prints the argument synopsis to standard output. main calls it before exiting with status 1
     * when no arguments are given or the -o option is unusable.
     */
    def usage {
        println("Usage: scala ... com.londata.zebra.SchemaPathGenerator [ -o <outfile> ] { <xml-schema-file-or-dir-path> | -xmlns:<prefix>=<uri> | -root=<prefix>:<local-name> }")
        println("where <prefix> can be \"*\" to match all namespaces.")
    }
}
