/*
 * Concatenates every non-null value of one TEXT input series into a single string, each value
 * followed by an underscore, and outputs it as TEXT, or null when nothing was collected. addInput
 * appends rows into the state's resultBuffer. serialize emits that buffer as UTF-8 bytes, and
 * deserialize decodes such bytes into the separate value field. combineState then appends the
 * right state's value onto the left state's buffer, so a right state must have been deserialized
 * before it is combined.
 */
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.iotdb.tsfile.read.common.block.column.Column;
import org.apache.iotdb.tsfile.utils.Binary;
import org.apache.iotdb.tsfile.utils.BitMap;
import org.apache.iotdb.udf.api.State;
import org.apache.iotdb.udf.api.UDAF;
import org.apache.iotdb.udf.api.customizer.config.UDAFConfigurations;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.apache.iotdb.udf.api.utils.ResultValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomUDAFText implements UDAF {

  private static final Logger LOGGER = LoggerFactory.getLogger(CustomUDAFText.class);
  /**
   * Set in beforeStart from the first input series; addInput only logs it.
   */
  private Type dataType;

  /**
   * resultBuffer holds the running concatenation, while value is filled only by deserialize and is
   * read only from the right side in combineState.
   */
  static class AvgState implements State {

    String value;
    StringBuffer resultBuffer;

    /**
     * appendValue needs reset to have run first, because resultBuffer is null until reset creates
     * it.
     */
    @Override
    public void reset() {
      LOGGER.info("########## CustomUDAFText # AvgState # reset ############");
      resultBuffer = new StringBuffer();
    }

    @Override
    public byte[] serialize() {
      LOGGER.info("########## CustomUDAFText # AvgState # serialize ############");
      // Only resultBuffer is written; the value field is not part of the serialized form.
      return resultBuffer.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void deserialize(byte[] bytes) {
      LOGGER.info("########## CustomUDAFText # AvgState # deserialize ############");
      // The decoded text goes into value rather than resultBuffer, so getValue on this state still
      // returns whatever the buffer already held.
      value = new String(bytes, StandardCharsets.UTF_8);
    }

    public void appendValue(String value) {
      LOGGER.info("########## CustomUDAFText # appendValue " + value);
      // Every value gets a trailing separator: appending "a" then "b" yields "a_b_", and an empty
      // string adds just "_".
      resultBuffer.append(value).append("_");
    }

    public String getValue() {
      return resultBuffer.toString();
    }
  }

  @Override
  public void validate(UDFParameterValidator validator) throws UDFException {
    LOGGER.info("########## CustomUDAFText # validate ############");
    validator.validateInputSeriesNumber(1).validateInputSeriesDataType(0, Type.TEXT);
  }

  @Override
  public void beforeStart(UDFParameters udfParameters, UDAFConfigurations configurations) {
    LOGGER.info("########## CustomUDAFText # beforeStart ############");
    dataType = udfParameters.getDataType(0);
    LOGGER.info("### dataType=" + dataType);

    configurations.setOutputDataType(Type.TEXT);
  }

  @Override
  public State createState() {
    LOGGER.info("########## CustomUDAFText # createState ############");
    return new CustomUDAFText.AvgState();
  }

  @Override
  public void addInput(State state, Column[] columns, BitMap bitMap) {
    LOGGER.info("########## CustomUDAFText # addInput ############");

    LOGGER.info("### dataType=" + dataType.getType());

    CustomUDAFText.AvgState avgState = (CustomUDAFText.AvgState) state;
    // The row count comes from the last column but is applied to columns[0].
    int count = columns[columns.length - 1].getPositionCount();
    LOGGER.info("### count=" + count);

    // 聚合逻辑
    for (int i = 0; i < count; i++) {
      // A null bitMap means every row counts; otherwise only marked rows are read.
      if (bitMap != null && !bitMap.isMarked(i)) {
        continue; // 标记位跳过
      }
      if (!columns[0].isNull(i)) {
        // Bytes are decoded with the platform default charset, whereas serialize encodes with
        // UTF-8.
        avgState.appendValue(columns[0].getBinary(i).getStringValue(Charset.defaultCharset()));
      }
    }
    LOGGER.info("### state=" + avgState.getValue());
  }

  @Override
  public void combineState(State state, State rightState) {
    LOGGER.info("########## CustomUDAFText # combineState ############");

    CustomUDAFText.AvgState avgState = (CustomUDAFText.AvgState) state;
    // The right state's contribution is its value field, which already ends in a separator, so it
    // is appended without adding another underscore.
    CustomUDAFText.AvgState avgRightState = (CustomUDAFText.AvgState) rightState;
    // 合并逻辑：右侧部分结果已带分隔符，原样追加
    avgState.resultBuffer.append(avgRightState.value);
  }

  @Override
  public void outputFinal(State state, ResultValue resultValue) {
    LOGGER.info("########## CustomUDAFText # outputFinal ############");

    // An empty buffer, for example when every row was null or unmarked, produces a null result
    // instead of an empty string.
    CustomUDAFText.AvgState avgState = (CustomUDAFText.AvgState) state;
    // 最终结果
    if (avgState.getValue() != null && !avgState.getValue().isEmpty()) {
      resultValue.setBinary(new Binary(avgState.getValue(), Charset.defaultCharset()));
    } else {
      resultValue.setNull();
    }
  }
}
