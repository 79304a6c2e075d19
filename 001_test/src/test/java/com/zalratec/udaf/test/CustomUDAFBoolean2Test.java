/*
 * Checks CustomUDAFBoolean2 on one BOOLEAN series through UDAFQueryExample.run. The result is the
 * AND of the non-null values, and a query split over two regions must match the one-step result.
 * Rows unmarked in the BitMap are skipped, all-null input yields null, and a TEXT series or two
 * series are refused with UDFException.
 */
package com.zalratec.udaf.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.apache.iotdb.tsfile.utils.BitMap;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.junit.Test;

public class CustomUDAFBoolean2Test {

  /**
   * run loads the class with Class.forName, so the fully qualified name is passed here.
   */
  private static final String UDAF = CustomUDAFBoolean2.class.getName();

  @Test
  public void andsNonNullValues() throws Exception {
    // The null row is skipped, so true,null,true gives true; a single false makes the result
    // false.
    assertEquals(true, UDAFQueryExample.run(UDAF, Type.BOOLEAN, null, "true,null,true"));
    assertEquals(false, UDAFQueryExample.run(UDAF, Type.BOOLEAN, null, "true,false"));
  }

  @Test
  public void splitQueryGivesTheOneStepResult() throws Exception {
    // The first region holds true and the second a null and a true, so the combined AND is true.
    assertEquals(true, UDAFQueryExample.run(UDAF, Type.BOOLEAN, null, "true", "null,true"));
  }

  @Test
  public void skipsRowsTheBitMapLeavesOut() throws Exception {
    BitMap bitMap = new BitMap(2);
    // Only row 0 is marked, so the false in row 1 is ignored and the result stays true.
    bitMap.mark(0);
    assertEquals(true, UDAFQueryExample.run(UDAF, Type.BOOLEAN, bitMap, "true,false"));
  }

  @Test
  public void onlyNullRowsGiveNull() throws Exception {
    assertNull(UDAFQueryExample.run(UDAF, Type.BOOLEAN, null, "null,null"));
  }

  @Test
  public void refusesAnotherTypeOrTwoSeries() {
    assertThrows(UDFException.class, () -> UDAFQueryExample.run(UDAF, Type.TEXT, null, "a"));
    UDFParameters twoSeries =
        new UDFParameters(
            Arrays.asList("root.sg.d1.s1", "root.sg.d1.s2"),
            Arrays.asList(Type.BOOLEAN, Type.BOOLEAN),
            Collections.emptyMap());
    assertThrows(
        UDFException.class,
        () -> new CustomUDAFBoolean2().validate(new UDFParameterValidator(twoSeries)));
  }
}
