/*
 * Checks the UDAF loaded by the bare class name CustomUDAFText on one TEXT series, running every
 * query through UDAFQueryExample.run. Non-null values are joined in row order with an underscore
 * after each. A two-region query must match the one-step result, and rows left unmarked in the
 * BitMap are skipped. All-null input yields null, while a BOOLEAN series or two series are refused
 * with UDFException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import com.zalratec.udaf.test.UDAFQueryExample;
import org.apache.iotdb.tsfile.utils.BitMap;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.junit.Test;

public class CustomUDAFTextTest {

  private static final String UDAF = "CustomUDAFText";

  @Test
  public void joinsNonNullValuesInRowOrder() throws Exception {
    // The null row becomes a null cell, so only a and b appear in the result.
    assertEquals("a_b_", UDAFQueryExample.run(UDAF, Type.TEXT, null, "a,null,b"));
  }

  @Test
  public void splitQueryGivesTheOneStepResult() throws Exception {
    assertEquals("a_b_c_", UDAFQueryExample.run(UDAF, Type.TEXT, null, "a,b", "c"));
  }

  @Test
  public void skipsRowsTheBitMapLeavesOut() throws Exception {
    BitMap bitMap = new BitMap(3);
    // Only rows 0 and 2 are marked, so b in row 1 is left out and the result is a_c_.
    bitMap.mark(0);
    bitMap.mark(2);
    assertEquals("a_c_", UDAFQueryExample.run(UDAF, Type.TEXT, bitMap, "a,b,c"));
  }

  @Test
  public void onlyNullRowsGiveNull() throws Exception {
    assertNull(UDAFQueryExample.run(UDAF, Type.TEXT, null, "null,null"));
  }

  @Test
  public void refusesAnotherTypeOrTwoSeries() {
    assertThrows(UDFException.class, () -> UDAFQueryExample.run(UDAF, Type.BOOLEAN, null, "true"));
    // run always builds exactly one series, so the two-series case calls validate directly.
    UDFParameters twoSeries =
        new UDFParameters(
            Arrays.asList("root.sg.d1.s1", "root.sg.d1.s2"),
            Arrays.asList(Type.TEXT, Type.TEXT),
            Collections.emptyMap());
    assertThrows(
        UDFException.class,
        () -> new CustomUDAFText().validate(new UDFParameterValidator(twoSeries)));
  }
}
