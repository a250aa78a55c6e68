/*
 * Base for visitors that turn IL trees into Java source text: each IL node's accept returns a
 * JavaParser Node, and that Node's toString is the generated code. The unit entry point stores the
 * transient flag, the class name and the page class named by the unit's self type before visiting,
 * so subclass visit methods can read these fields during the walk. generate wraps that text with
 * the qualified class name supplied by the subclass. compareElAndIlCode parses both code strings
 * with JavaParser and checks them structurally through JavaILComparator.
 */
package com.lanritec.platform.codegeneration.il.internal.generator;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.generator.GenerationResult;
import com.lanritec.platform.codegeneration.generator.Generator;
import com.lanritec.platform.codegeneration.il.ExceptionThrowingNodeVisitor;
import com.lanritec.platform.codegeneration.il.GeneratedCodeMismatchException;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaILComparator;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for generating java code by different statement types.
 */
public abstract class AbstractJavaCodeGenerator extends ExceptionThrowingNodeVisitor<Node> implements Generator {
	private static final String VERSION = ModuleVersion
			.register("$Id:$");
	private final static Logger slfLog = LoggerFactory.getLogger(JavaCodeGenerator.class);

	protected final ILELBridge bridge;
	protected boolean isTransient = false;
	protected String className;
	protected String appliesToClass;

	public AbstractJavaCodeGenerator(ILELBridge bridge) {
		this.bridge = bridge;
	}

	//generate Java Code from il representation
	@Override
	public String generateCode(ILNode il) {
		return il.accept(this).toString();
	}

	//generate Java Code from il representation of a unit
	@Override
	public String generateCode(ILUnit ilUnit, boolean isTransient, String className) {
		// These fields are set before accept so visitor methods see the current unit's settings;
		// they stay on the instance until the next unit call.
		this.isTransient = isTransient;
		this.className = className;
		this.appliesToClass = ilUnit.getSelfType().getPageClass().getClassName();
		return ilUnit.accept(this).toString();
	}

	@Override
	public void compareElAndIlCode(String ilCode, final String elCode, boolean isStatement) throws GeneratedCodeMismatchException {
		Node ilJava = null;
		Node elJava = null;
		try {
			//Now validate generated code Using Java parser
			if (!isStatement) {
				ilJava = JavaParser.parseExpression(ilCode);
				elJava = JavaParser.parseExpression(elCode);
			} else {
				// When the IL statement parses as a block, the EL text is wrapped in braces so
				// both sides parse to BlockStmt; e.g. EL "x = 1;" becomes "{x = 1;}".
				String tmpReference = elCode;
				ilJava = JavaParser.parseStatement(ilCode);
				//In case of Block Statement we can't compare {....} vs ....
				if (ilJava instanceof BlockStmt) {
					tmpReference = String.format("{%s}",elCode);
				}
				elJava = JavaParser.parseStatement(tmpReference);
			}
			JavaILComparator.genExceptionIfNotEqual(ilJava, elJava, bridge);
		} catch (GeneratedCodeMismatchException mismatch) {
			throw mismatch;
		} catch (Throwable e) {
			slfLog.warn("This is java Parser Issue", e);
		}
		//Strip the braces of a block statement
		if (ilJava instanceof BlockStmt) {
			String tmp = ilCode.trim();
			if (tmp.startsWith("{") && tmp.endsWith("}")) {
				ilCode = tmp.substring(1, tmp.length() - 1).trim();
			}
		}
	}

	@Override
	public GenerationResult generate(ILUnit ilUnit, boolean isTransient, String className) {
		String code = generateCode(ilUnit, isTransient, className);
		return new GenerationResult(getQualifiedClassName(), code);
	}

	protected abstract String getQualifiedClassName();

	public String getAppliesToClass() {
		return appliesToClass;
	}
}
