/*
 * Builds a Java class file byte by byte in memory and defines it through this class loader. The
 * result is a bean with one private field, a public getter and a public setter per property, plus
 * a no-argument constructor. Property names and types come either from caller arrays or from
 * Introspector over an interface and, recursively, the interfaces it extends, combined through
 * SyntheticBeanInfo. createClass writes the header, a constant pool of fixed entries followed by
 * eight entries per property, the class info, fields, methods and the shared constructor, in the
 * order the class file format requires. poolEntries, fieldEntries and methodEntries must agree on
 * the same per-property index offsets, and classes built from an interface are cached so each
 * interface is synthesized once.
 */
package com.torneno.kougar.mapper.returns;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Synthesizes a Java bean class from a list of property names and types, or
 * from the bean properties of an interface. The generated class has a private
 * field plus a public getter and setter for each property, and its name is
 * placed under <tt>SyntheticBean</tt> in this package to avoid name clashes.
 */
public class BeanSynthesizer extends ClassLoader {
	
	private static final Logger LOG = Logger.getLogger(BeanSynthesizer.class);
	
	/**
	 * Slash-separated form of this package, because class files store internal names with '/'
	 * rather than '.'.
	 */
	private static final String BEAN_PACKAGE = BeanSynthesizer.class.getPackage().getName().replace('.','/');
	/**
	 * Ends in '/', so appending an interface's slashed name nests the generated class under
	 * SyntheticBean; the array-based constructors use this string as it stands for the class name.
	 */
	private static final String SYNTHETIC_BEAN_BASE = BEAN_PACKAGE + "/SyntheticBean/";
	private static final String SYNTHETIC_BEAN = BEAN_PACKAGE + "/Bean";
	
	/**
	 * Maps an interface Class to the bean Class generated for it; only the interface constructor
	 * reads or fills it, and it does so while synchronized on the map itself.
	 */
	private static Map beanClassCache = new HashMap();
	
	// Constant Pool tags
	private static byte TAG_METHODREF = 10, TAG_CLASS = 7, TAG_UTF8 = 1,
	    TAG_NAME_AND_TYPE = 12, TAG_FIELDREF = 9;
	
	// Class file magic number and version
	private static byte[] classHeader = new byte[] { (byte)0xCA, (byte)0xFE,
	    (byte)0xBA, (byte)0xBE, 0x00, 0x00, 0x00, 0x2e };
	
	// The fixed part of the constant pool that every synthesized class shares.
	private static byte[][] poolTemplates = {
	    {
	        TAG_UTF8,0,16,'j','a','v','a','/','l','a','n','g','/','O','b','j','e','c','t',
	    },
	    
	    { TAG_UTF8,0,4,'C','o','d','e', },
	    { TAG_UTF8,0,6,'<','i','n','i','t','>',},
	    { TAG_UTF8,0,3,'(',')','V',},
	    
	    
	    { TAG_CLASS,0,1 },
	    { TAG_CLASS,0,2 },
	    { TAG_NAME_AND_TYPE,0,4,0,5 },
	    { TAG_METHODREF,0,7,0,8 },
	    
	};
	
	// The default name entry of the interface implemented by the bean class.
	private static byte[] defaultDescriptor = makeDefaultDescriptor();
	/**
	 * Class entry pointing at pool index 10, which is the descriptor entry written just before it:
	 * index 1 holds the class name, indexes 2 to 9 hold the eight templates, then the descriptor
	 * at 10 and this entry at 11.
	 */
	private static byte[] poolTail = { TAG_CLASS,0,10 }; 
	
	/**
	 * Builds a Utf8 pool entry: the tag, a two-byte length whose high byte is always written as
	 * zero, and the name bytes, so the name must fit in a one-byte length.
	 */
	private static final byte[] makeDefaultDescriptor() {
		int len = SYNTHETIC_BEAN.getBytes().length;
		
		byte bytes[] = new byte[3+len];
		bytes[0] = TAG_UTF8;
		bytes[1] = 0;
		bytes[2] = (byte)len;
		System.arraycopy(SYNTHETIC_BEAN.getBytes(),0,bytes,3,len);
		return bytes;
	}

	// access flags, this class, super class and the one implemented interface
	private static byte[] classInfo =
		new byte[] { 0,33,0,6,0,7,0,1,0,0x00b };
	
	// The public no-argument constructor calling Object.<init>.
	private static byte[] codeTail = 
	    new byte[] {0,1,0,4,0,5,0,1,0,3,0,0,0, 0x0011,0,1,0,1,0,0,0,5,42,(byte)183,0,9,(byte)177,0,0,0,0};
	
	/**
	 * Set once by whichever constructor runs and returned by beanClass().
	 */
	private Class beanClass;

	/**
	 * Parallel arrays: propertyNames[i] and propertyTypes[i] describe the same property, and
	 * descriptor is the Utf8 pool entry naming the interface the bean implements.
	 */
	private static class SyntheticBeanInfo {
		byte[] descriptor;
		String[] propertyNames;
		Class[] propertyTypes;
		
		/**
		 * Appends sbi's properties after this one's, keeping both arrays aligned; a name this one
		 * already has (a redeclared getter, or a parent shared by two extended interfaces) is
		 * skipped, since a class may not declare a field or method twice. This object's descriptor
		 * is kept, not sbi's.
		 */
		void merge(SyntheticBeanInfo sbi) {
			String[] names = this.propertyNames;
			Class[] types = this.propertyTypes;
			this.propertyNames = new String[this.propertyNames.length + sbi.propertyNames.length];
			System.arraycopy(names, 0, this.propertyNames, 0, names.length);
			this.propertyTypes = new Class[this.propertyTypes.length + sbi.propertyTypes.length];
			System.arraycopy(types, 0, this.propertyTypes, 0, types.length);
			int n = names.length;
			for (int i = 0; i < sbi.propertyNames.length; i++) {
				if (!Arrays.asList(names).contains(sbi.propertyNames[i])) {
					this.propertyNames[n] = sbi.propertyNames[i];
					this.propertyTypes[n++] = sbi.propertyTypes[i];
				}
			}
			this.propertyNames = Arrays.copyOf(this.propertyNames, n);
			this.propertyTypes = Arrays.copyOf(this.propertyTypes, n);
		}
		
	}
	
	/**
	 * Given an interface, return all the SyntheticBeanInfo for that Interface. This
	 * includes Inherited Interfaces *and* the SyntheticBeanInfo of the Interface itself.
	 */
	private static SyntheticBeanInfo getSyntheticBeanInfo(Class c) {
		// The interface's own properties come first, then those of each extended interface in
		// getInterfaces() order, gathered depth first by the recursion.
		SyntheticBeanInfo sbi = getSingleBeanInfo(c);
		Class[] interfaces = c.getInterfaces();
		// merge in the bean information of all inherited interfaces
		for (int i = 0; i < interfaces.length; i++) {
			sbi.merge(getSyntheticBeanInfo(interfaces[i]));
		}
		return sbi;
	}
	
	/**
	 * Given an interface, return the SyntheticBeanInfo for that Interface only.
	 * Use this when you require no merging of Inherited Interfaces.
	 */
	private static SyntheticBeanInfo getSingleBeanInfo(Class c) {
		PropertyDescriptor[] pd;
		try {
			// Any failure here, including from Introspector, is turned into a ClassFormatError by
			// the catch below.
			pd = Introspector.getBeanInfo(c).getPropertyDescriptors();
			String[] names = new String[pd.length];
			Class[] types = new Class[pd.length];
			for (int i=0; i < pd.length; i++) {
				names[i] = pd[i].getName();
				types[i] = pd[i].getPropertyType();
			}

			// Generate the constant pool Utf8 entry holding the interface's fully
			// qualified name with '.'s changed to '/'.
			String className = c.getName();
			// Laid out like makeDefaultDescriptor: tag, a zero high byte, a one-byte length, then
			// the UTF-8 name bytes.
			byte[] descriptor = new byte[className.length() + 3];
			descriptor[0] = TAG_UTF8;
			descriptor[1] = 0;
			byte[] nameBytes = className.replace('.','/').getBytes("UTF-8");
			descriptor[2] = (byte)nameBytes.length;
			System.arraycopy(nameBytes,0,descriptor,3,nameBytes.length);

			SyntheticBeanInfo info = new SyntheticBeanInfo();
			info.propertyNames = names;
			info.propertyTypes = types;
			info.descriptor = descriptor;
			return info;
		} catch (Exception e) {
			// Only the message of the cause is kept; the original exception is not chained.
			throw new ClassFormatError("Invalid bean interface: " + e.getMessage());
		} 
	}
	
	/**
	 * Given a Class representing an interface, synthesize a bean class implementing it,
	 * including the properties of all inherited interfaces. Generated classes are
	 * cached per interface.
	 */
	public BeanSynthesizer(Class c) {
	    super(BeanSynthesizer.class.getClassLoader());
		
		// Holding the map's lock across the lookup, the synthesis and the put means two threads
		// asking for the same interface cannot both define a class for it.
		synchronized (beanClassCache) {
			this.beanClass = (Class)beanClassCache.get(c);
			if (this.beanClass == null) {
				SyntheticBeanInfo sbi = getSyntheticBeanInfo(c);	
				// For an interface com.x.Foo the generated name is this package's path, then
				// /SyntheticBean/com/x/Foo, and the class implements com.x.Foo through
				// sbi.descriptor.
				this.beanClass = createClass(SYNTHETIC_BEAN_BASE + c.getName().replace('.','/'), sbi.propertyNames, sbi.propertyTypes, sbi.descriptor);
				beanClassCache.put(c, beanClass);
			}
		}
	}

	/**
	 * Given a bunch of property names and return types, synthesize a
	 * Java Bean containing those properties.
	 */
	public BeanSynthesizer(String[] propertyNames,Class[] propertyTypes) {
		// Uses the fixed base name and the default descriptor, so the class implements this
		// package's Bean type.
		this(SYNTHETIC_BEAN_BASE,propertyNames,propertyTypes,defaultDescriptor);
	}
	
	public BeanSynthesizer(String[] propertyNames, Class[] propertyTypes, byte[] descriptor) {
		this(SYNTHETIC_BEAN_BASE, propertyNames, propertyTypes, descriptor);
	}

	/**
	 * Synthesizes a bean class with the given name and properties, implementing the
	 * interface named by the given descriptor. Properties of inherited interfaces are
	 * not merged in here.
	 */
	protected BeanSynthesizer(String name, String[] propertyNames, 
	    Class[] propertyTypes, byte[] descriptor) 
	{
        super(BeanSynthesizer.class.getClassLoader());
		
		// Not cached: each instance is a new class loader defining its own class, which lets
		// several classes share the same name in separate loaders.
		this.beanClass = createClass(name, propertyNames,propertyTypes,descriptor);
	}
	
	/**
	 * Returns the class defined in this loader; an I/O failure or a malformed result surfaces as
	 * ClassFormatError.
	 */
	private Class createClass(String name, String[] propertyNames, Class[] propertyTypes, byte[] descriptor) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out         = new DataOutputStream(buffer);
			
			out.write(classHeader);

			// count up the offset to the new stuff in the constant pool
			int poolOffset   = 4 + poolTemplates.length;
			// poolOffset is 4 + 8 = 12, the first free index after the fixed entries at 1 to 11;
			// the count written is one more than the highest index, e.g. 2 properties give 12 + 16
			// = 28 and indexes up to 27.
			int poolCount    = poolOffset + 8*propertyNames.length;
			
			// now, start the constant pool and mark out the classname
			out.writeShort(poolCount);
			out.writeByte(TAG_UTF8);
			// writeUTF emits a two-byte length followed by modified UTF-8, which matches the
			// layout of a Utf8 pool entry after its tag.
			out.writeUTF(name);
			
			// Emit the static parts of the constant pool that do not depend
			// on dynamically found properties.
			for (int i = 0; i < poolTemplates.length; i++) {
				out.write(poolTemplates[i]);
			}

			// Must land at index 10, because poolTail and the classInfo interface reference both
			// depend on that position.
			out.write(descriptor);
			
			out.write(poolTail);

			// now write out the constant pool entries for each property (8 each)
			for (int i = 0; i < propertyNames.length; i++) {
				// Property i owns pool indexes 12 + 8i through 19 + 8i; fieldEntries and
				// methodEntries are passed the same base.
				poolEntries(out,poolOffset + i*8, propertyNames[i],propertyTypes[i]);
			}
			
			// write class information
			out.write(classInfo);
			
			// write the field information, one private field per property
			out.writeShort(propertyNames.length);
			
			for (int i = 0; i < propertyNames.length; i++) {
				fieldEntries(out,poolOffset + i*8);
			}
			
			// write the method information: a getter and a setter per property,
			// plus the constructor.
			out.writeShort(1+2*propertyNames.length);

			for(int i  = 0; i < propertyNames.length; i++) {
				methodEntries(out,poolOffset + i*8,propertyTypes[i]);
			}
			
			// The constructor common to all synthesized classes.
			out.write(codeTail);
			
			// no class attributes
			out.writeShort(0);
			
			byte[] data = buffer.toByteArray();
			// A null name lets defineClass take the class name from the bytes themselves.
			return defineClass(null,data,0,data.length);
			
		} catch (IOException e) {
			// A ClassFormatError thrown from inside this catch is not caught by the sibling catch
			// below, so this path is not logged.
			throw new ClassFormatError("Unexpected exception: " + e.getMessage());
		} catch (ClassFormatError e) {
			// Logs the property list for context and rethrows unchanged, which also covers the
			// ClassFormatError from getSingleBeanInfo.
			LOG.error("unable to create bean class for properties " + Arrays.asList(propertyNames), e);
			throw e;
    	}
		

	}
	
	/**
	 * Return the generated bean class.
	 */
	public Class beanClass() {
		return beanClass;
	}
	
	/**
	 * Writes eight entries in a fixed order relative to offset: +0 field name, +1 type signature,
	 * +2 getter name, +3 getter signature, +4 setter name, +5 setter signature, +6 NameAndType and
	 * +7 Fieldref. For property "age" of type int these are age, I, getAge, ()I, setAge and (I)V.
	 */
	private static void poolEntries(
	    DataOutputStream out,int offset, 
	    String propertyName, Class type) throws IOException {
		
		String name = capital(propertyName);
		String  sig = signature(type);
		
		out.writeByte(TAG_UTF8);
		out.writeUTF(propertyName);
		
		out.writeByte(TAG_UTF8);
		out.writeUTF(sig);
		
		out.writeByte(TAG_UTF8);
		out.writeUTF("get" + name);

		out.writeByte(TAG_UTF8);
		out.writeUTF("()" + sig);

		out.writeByte(TAG_UTF8);
		out.writeUTF("set" + name);

		out.writeByte(TAG_UTF8);
		out.writeUTF("(" + sig + ")V");
		
		out.writeByte(TAG_NAME_AND_TYPE);
		out.writeShort(offset);       // name
		out.writeShort(offset + 1);   // signature
		
		out.writeByte(TAG_FIELDREF);
		
		out.writeShort(6);             // this class
		// Index 6 is the class entry for this class, and 6 + offset is the NameAndType entry
		// written just above.
		out.writeShort(6+offset);      // name and type
	}
	
	/**
	 * Upper-case the first letter of the input string
	 * @param text the text
	 * @return the text with its first letter capitalised
	 */
	private static String capital(String text) {
		// An empty name makes substring(0,1) throw StringIndexOutOfBoundsException, which
		// createClass does not catch.
		return text.substring(0,1).toUpperCase() + text.substring(1);
	}
	
	/**
	 * Convert a Java class type into a JVM-compatible field/method signature
	 */
	private static String signature(Class type) {
		// Examples: int gives "I", String gives "Ljava/lang/String;" and int[] gives "[I" by
		// recursing on the component type. Any primitive not listed, float included, gives "F".
		if (type == Integer.TYPE)
			return "I";
		else if (type == Double.TYPE)
			return "D";
		else if (type == Byte.TYPE)
			return "B";
		else if (!type.isPrimitive()) {
			if (type.isArray()) {
				return "[" + signature(type.getComponentType());
			} else {
				return "L" + type.getName().replace('.','/') + ";";
			}
		} else if (type == Boolean.TYPE) 
			return "Z";
		else if (type == Character.TYPE)
			return "C";
		else if (type == Short.TYPE)
			return "S";
		else if (type == Long.TYPE)
			return "J";
		else
			return "F";
	}
	
	
	/**
	 * Write out the field information for a property.
	 * @param out the output stream
	 * @param offset the offset in the constant pool to the field
	 */
	private static void fieldEntries(DataOutputStream out, int offset) throws IOException {
		// Access flag value 2 with the name and signature at the property's first two pool
		// indexes, so field i reads entries 12 + 8i and 13 + 8i.
		out.writeShort(2);        // private property
		out.writeShort(offset);   // name
		out.writeShort(offset+1); // signature
		out.writeShort(0);        // no attributes for a field.
	}
	
	// methodEntries: emit the getter and setter for the given property.
	private static void methodEntries(DataOutputStream out, int offset, Class type) throws IOException {

		// opcode offset selecting the int, long, float, double or reference variant
		int returnOffset =
			(type == Integer.TYPE || type == Byte.TYPE || type == Boolean.TYPE || type == Short.TYPE || type == Character.TYPE) ?
			    0 :
			    (type == Double.TYPE) ? 
			        3 :
			        type.isPrimitive() ?
			            (type == Long.TYPE) ? 1 : 2 :
			            4;
		
		// -- getter
		out.writeShort(1);        // public
		// Getter name and signature sit at +2 and +3 of the property's pool block.
		out.writeShort(2+offset); // name
		out.writeShort(3+offset); // signature
		out.writeShort(1);        // one attribute - "code"
		
		// ==== start of getter code
		out.writeShort(3);           // attribute name "Code"
		// 17 = max stack (2) + max locals (2) + code length field (4) + 5 code bytes + exception
		// table count (2) + attribute count (2).
		out.writeInt(17); 	         // attribute length

		out.writeShort(2);        // max stack: a long or double takes two slots
		out.writeShort(1);        // max locals

		// get<Field> : {
		// 	  return this.fieldName;
		// }
			
			// code length
			out.writeInt(5);
			
				// aload_0
				out.writeByte(42);
				// getfield [field]
				out.write(180); 
					// The getter reads the field through the Fieldref at +7, then returns with 172
					// + returnOffset. For example, int, byte, boolean, short and char use 0, giving 172;
					// long uses 1, giving 173; double uses 3, giving 175; and any non-primitive
					// uses 4, giving 176.
					out.writeShort(7 + offset);
				// ireturn, lreturn, freturn, dreturn or areturn depending on the type
				out.writeByte(172 + returnOffset);
				
		// == end of getter code
				
				// these will always be empty in our case
				out.writeShort(0);   // exception table count
				
				// The getter's Code attribute ends here, and the setter's method_info follows
				// directly.
				out.writeShort(0);   // number of code attributes
				
		// -- setter
				
		out.writeShort(1);           // public
		
		// Setter name and signature sit at +4 and +5 of the property's pool block.
		out.writeShort(4+offset);       // name
		out.writeShort(5+offset);       // signature
		out.writeShort(1);           // one attribute - "code"
				
		out.writeShort(3);           // attribute name "Code"
		// 18 is one more than the getter's length because the code is 6 bytes. The load opcode is
		// 27 + 4 * returnOffset, so int gives 27, long 31, double 39 and a reference 43.
		out.writeInt(18);            // attribute length
		out.writeShort(3);           // max stack: this plus a two-slot long or double
		out.writeShort(3);           // max locals: this plus a two-slot long or double
			
			// code length
			out.writeInt(6);
		
				// aload_0
				out.writeByte(42);
				// iload_1, lload_1, fload_1, dload_1 or aload_1 depending on the type
				out.writeByte(27 + 4 * returnOffset);
				// putfield [property]
				out.writeByte(181);
					// Same Fieldref at +7 as the getter, so getter and setter always touch the
					// same field.
					out.writeShort(7 + offset);
				// return
				out.writeByte(177);
		
		// -- end of emitting bytecode for property setters
		
		out.writeShort(0);   // exception table count
		// Ends the setter; the constructor in codeTail follows after the last property, as counted
		// by the 1 + 2n method total.
		out.writeShort(0);   // number of code attributes
		
	}
}
