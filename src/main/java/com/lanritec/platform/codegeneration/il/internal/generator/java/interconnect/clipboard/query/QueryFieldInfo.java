/*
 * Describes each clipboard query type that the generator can declare: its short type node, the
 * import that lets that short name resolve, and the class it represents. A static lookup maps a
 * class back to its constant.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.clipboard.query;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.platform.clipboard.query.PageListQuery;
import com.lanritec.platform.clipboard.query.PageQuery;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarListQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public enum QueryFieldInfo {
  PROPERTY(PropertyQuery.class),
  QUERY_FACTORY(QueryBuilderFactory.class),
  SCALAR_QUERY(ScalarValueQuery.class),
  PAGE_QUERY(PageQuery.class),
  SCALAR_LIST_QUERY(ScalarListQuery.class),
  PAGE_LIST_QUERY(PageListQuery.class);
    
  private final ClassOrInterfaceType type;
  private final ImportDeclaration importDeclaration;
  private final Class<?> clazz;
  /**
   * Filled by the static block. In an enum, that block runs after every constant is constructed,
   * so the constructor cannot use this map.
   */
  private static final Map<Class<?>, QueryFieldInfo> cache =  new HashMap<>();


  QueryFieldInfo(Class<?> clazz) {
    this.clazz = clazz;
    // Parsed from the simple name (for example PageQuery), so a declaration using it needs the
    // import built on the next line.
    this.type = JavaParser.parseClassOrInterfaceType(clazz.getSimpleName());
    this.importDeclaration = new ImportDeclaration(clazz.getName(), false, false);
  }

  public ImportDeclaration getImportDeclaration() {
    return importDeclaration;
  }

  public ClassOrInterfaceType getType() {
    return type;
  }

  /**
   * Declares a variable of this query type without an initializer.
   */
  public VariableDeclarator getVariableDeclarator(String variableName) {
    return new VariableDeclarator(getType(), variableName);
  }

  /**
   * Returns null for any class that is not one of the listed query types.
   */
  public static QueryFieldInfo lookup(Class<?> clazz) {
    return cache.get(clazz);
  }

  static {
    Arrays.stream(QueryFieldInfo.values()).forEach(it -> {
      cache.put(it.clazz, it);
    });
  }
}
