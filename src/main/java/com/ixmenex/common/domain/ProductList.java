package com.ixmenex.common.domain;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.database.SelectExecuter;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Info;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.Order;
import com.ixmenex.common.utils.code.CodeOption;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.fnf.form.Header;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
* <pre>
* File : ProductList.java
* Desc : Product 객체 리스트 관리 Class (Converting Rfid)
* </pre>
*/
@SuppressWarnings("WeakerAccess")
public class ProductList<T> extends UsList<Product<T>> {

	/**
	* <pre>
	* Desc : Product 객체의 유효성 검사를 위한 인터페이스
	* </pre>
	*/
	public interface Validater<T> {

		boolean isValidate(ProductList<T> productList, Product.Type type, Product<T> product, boolean isTestMode);
	}


	public interface OnValidateResultListener {

		void onValidateStart();

		void onValidateEnd(int successCount, int failCount);
	}

	/**
	* <pre>
	* Desc : add 메소드 사용 시 필드 체크
	* </pre>
	*/
	private static final Product.Field[] SUPPORT_FIELDS = { Product.Field.PRODUCT_CODE,
		Product.Field.PRODUCT_DEGREE_CODE, Product.Field.SEQ_PRODUCT_CODE, Product.Field.SEQ_PRODUCT_DEGREE_CODE };

	private Action.P1<Product<T>> mOnProductInfoCreateListener;
	private Function.P1<Product<T>, Boolean> mOnExistBarcodeAddedListener;
	private List<Validater<T>> mValidaterList;

	private OnConvertListener<T> mOnConvertListener;

	public ProductList() { }

	public ProductList(Collection<? extends Product<T>> collection) {
		super(collection);
	}

	public ProductList(Action.P1<Product<T>> onProductInfoCreateListener) {
		mOnProductInfoCreateListener = onProductInfoCreateListener;
	}

	public ProductList(OnConvertListener<T> onConvertListener) {
		mOnConvertListener = onConvertListener;
	}

	/**
	 * Each validater is registered through addValidater, so duplicates are dropped.
	 */
	public ProductList(Validater ... validaters) {
		for (Validater validater : validaters) {
			addValidater(validater);
		}
	}

	public ProductList(OnConvertListener<T> onConvertListener, Validater ... validaters) {
		mOnConvertListener = onConvertListener;
		for (Validater validater : validaters) {
			addValidater(validater);
		}
	}

	public void setOnProductInfoCreateListener(Action.P1<Product<T>> productInfoCreateListener) {
		mOnProductInfoCreateListener = productInfoCreateListener;
	}

	public void setOnExistBarcodeAddedListener(Function.P1<Product<T>, Boolean> onExistBarcodeAddedListener) {
		mOnExistBarcodeAddedListener = onExistBarcodeAddedListener;
	}

	/**
	* <pre>
	* Desc : Validater 추가
	* Param : Validater v)
	* </pre>
	* @param v Validater 구현 객체
	*/
	public final void addValidater(Validater<T> v) {
		if (mValidaterList == null) {
			mValidaterList = new ArrayList<>();
		}
		// The same validator instance is registered once. The list is created on first use.
		if (!mValidaterList.contains(v)) {
			mValidaterList.add(v);
		}
	}

	/**
	 * 사용자 정의 convert 함수 등록하기
	 *
	 * @param onConvertListener 사용자 정의 convert 함수
	 */
	public void setOnConvertListener(OnConvertListener<T> onConvertListener) {
		mOnConvertListener = onConvertListener;
	}

	/**
	* <pre>
	* Desc : Validater 초기화
	* </pre>
	*/
	public final void clearValidaterList() {
		if (mValidaterList != null) {
			mValidaterList.clear();
		}
		// Setting the list to null makes isValidate accept every product.
		mValidaterList = null;
	}

	/**
	* <pre>
	* Desc : 추가 된 Validater 이벤트 메소드 호출 및 유효성 검사 수행
	* Param : Product.Type type, Product<T> product, boolean isTestMode)
	* @see ProductList#addValidater(Validater)
	* Return : 이벤트 메소드 호출 결과 리턴 (추가 된 메소드 중 하나라도 false 를 리턴하면 add 취소 됨)
	* </pre>
	* @param type 바코드 타입
	* @param product 현재 추가하려는 Product 객체 참조
	* @param isTestMode Validater 에 전달할 모드 값
	* @return 추가 가능 여부
	*/
	private boolean isValidate(Product.Type type, Product<T> product, boolean isTestMode) {
		// Validators run in the order they were added. The first false ends the check, and later
		// validators are not called.
		if (mValidaterList != null && mValidaterList.size() != 0) {
			for (Validater<T> v : mValidaterList) {
				if (!v.isValidate(this, type, product, isTestMode)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	* <pre>
	* Desc : 지정한 필드의 유니크 문자열 리스트를 반환
	* Param : @NonNull Product.Field field) 비교 필드
	* Return : Product 필드로부터 추출된 유니크 문자열 리스트
	* </pre>
	* @param field 비교 필드
	* @return 비교 후 유니크 문자열 리스트
	*/
	public UsList<String> distinct(Product.Field field) {
		// Keeps the first-seen order. A null field value counts as one distinct entry.
		UsList<String> list = new UsList<>();
		String table;
		for (Product<T> product : this) {
			table = product.get(field);
			if (!list.contains(table)) {
				list.add(table);
			}
		}
		return list;
	}

	/**
	* <pre>
	* Desc : 지정한 필드와 필드의 값으로 첫번째 Product 반환
	* Param : @NonNull Product.Field field, @NonNull String value) 비교 필드 및 값
	* Return : 조건이 일치하는 첫번째 Product
	* </pre>
	* @param field 비교할 필드
	* @param value 비교할 필드의 값
	* @return 리스트 중 첫번째 Product
	*/
	public Product<T> find(Product.Field field, String value) {
		// A null value matches nothing, so find returns null and findAll returns null rather than
		// an empty list.
		if (value == null) {
			return null;
		}

		switch (field) {
			// CODE matches any code a product holds, not only a single field value.
			case CODE:
				for (Product<T> product : this) {
					if (product.containsCode(value)) {
						return product;
					}
				}
				break;

			default:
				for (Product<T> product : this) {
					if (StringUtils.equals(product.get(field), value)) {
						return product;
					}
				}
		}
		return null;
	}

	/**
	* <pre>
	* Desc : 지정한 필드와 필드의 값으로 일치하는 Product 리스트 반환
	* Param : @NonNull Product.Field field, @NonNull String value) 비교 필드 및 값
	* Return : 조건이 일치하는 리스트
	* </pre>
	* @param field 비교할 필드
	* @param value 비교할 필드의 값
	* @return 조건이 일치하는 리스트
	*/
	public ProductList<T> findAll(Product.Field field, String value) {
		if (value == null) {
			return null;
		}

		ProductList<T> list = new ProductList<>();
		switch (field) {
			case CODE:
				for (Product<T> product : this) {
					if (product.containsCode(value)) {
						list.add(product);
					}
				}
				break;

			default:
				for (Product<T> product : this) {
					if (StringUtils.equals(product.get(field), value)) {
						list.add(product);
					}
				}
		}
		return list;
	}

	/**
	* <pre>
	* Desc : 지정한 필드와 필드의 값으로 일치하는 Product 리스트 삭제
	* Param : @NonNull Product.Field field, @NonNull String value) 비교 필드 및 값
	* </pre>
	* @param field 비교할 필드
	* @param value 비교할 필드의 값
	*/
	public void removeAll(Product.Field field, String value) {
		removeAll(findAll(field, value));
	}

	public boolean contains(Product.Field field, String value) {
		return find(field, value) != null;
	}

	/**
	* <pre>
	* Desc : SubList 반환
	* Param : Function.P2<UsList<Product<T>>, Product<T>, Boolean> filter)
	* Return : ProductList
	* </pre>
	* @param filter Object의 값을 결정하여 참, 거짓을 반환
	* @return 지정 조건에 의해 필터된 리스트
	*/
	@Override
	public ProductList<T> subList(Function.P2<UsList<Product<T>>, Product<T>, Boolean> filter) {
		ProductList<T> subList = new ProductList<>();
		for (Product<T> product : this) {
			// The filter also receives the sublist built so far, so it can decide based on
			// products it already accepted.
			if (filter.apply(subList, product)) {
				subList.add(product);
			}
		}
		return subList;
	}


	public Product<T> add(Product.Type type, Product.Field field, String code) {
		return add(type, field, code, false);
	}

	public Product<T> add(Product.Type type, Product.Field field, String code, boolean isTestMode) {
		return add(type, field, code, isTestMode, null);
	}

	public Product<T> add(Product.Type type, Product.Field field, String code, Integer index) {
		return add(type, field, code, false, index);
	}
	/**
	* <pre>
	* Desc : Product 추가
	* Param : @NonNull Product.Type type, @NonNull String code) 바코드 타입에 따른 코드 (Rfid : Rfid 원본 Code, Barcode : Parsing Rule에 따른 Code
	* Return : null : 추가 하지 않음, Product : 추가 한 Product 객체 리턴
	* </pre>
	* @param type 바코드 타입
	* @param field 비교 필드
	* @param code 조건(필드)에 따른 코드 (Rfid : Rfid 원본 Code, Barcode : Parsing Rule에 따른 Code
	* @param index 추가할 위치
	* @return null : 추가 하지 않음, Product : 추가 한 Product 객체 리턴
	*/
	public Product<T> add(Product.Type type, Product.Field field, String code, boolean isTestMode, Integer index) {
		// Only the product/degree keys, with or without SEQ, may decide when two scans are the
		// same product. Any other field throws IllegalArgumentException.
		if (!ArrayUtils.contains(SUPPORT_FIELDS, field)) {
			throw new IllegalArgumentException();
		}

		Product<T> product = null;
		switch (type) {
			case RFID:
				// An RFID tag that any product already holds is a repeat read. It is rejected with
				// null, so a tag is never counted twice.
				if (contains(Product.Field.CODE, code)) {
					return null;
				}

				product = Product.convert(type, code, mOnProductInfoCreateListener, mOnConvertListener);
				if (product != null) {
					// A new tag whose product key matches an existing product is merged into it.
					// Validators run only when a new product would be added, never on a merge.
					Product<T> existProduct = find(field, product.get(field));
					if (existProduct != null) {
						product = existProduct;
					} else {
						if (!isValidate(type, product, isTestMode)) {
							return null;
						}
						add(product);
					}
					// The quantity counts one per tag read, so qty and codes grow together for
					// RFID.
					product.addCode(code);
					product.qty++;
				} else {
					return null;
				}
				break;

			case BARCODE:
				// A barcode can only join a product that already holds this exact code. When the
				// listener is set, it must also accept that product.
				product = find(p -> (mOnExistBarcodeAddedListener == null || mOnExistBarcodeAddedListener.apply(p)) && p.mCodes.contains(code));
				if (product  != null) {
					product.qty++;
				} else {
					// When no product holds the code, the barcode is converted. It is then matched
					// on the key field, so a new code can still join an existing product.
					product = Product.convert(type, code, mOnProductInfoCreateListener, mOnConvertListener);
					if (product == null) {
						return null;
					}

					Product<T> existProduct = find(field, product.get(field));
					if (existProduct != null) {
						existProduct.qty++;
						if (!existProduct.containsCode(code)) {
							existProduct.addCode(code);
						}

						product = existProduct;
					} else {
						if (!isValidate(type, product, isTestMode)) {
							return null;
						}

						// A new barcode product always starts at qty 1. Only this path honours
						// index; RFID products are always appended.
						product.qty = 1;
						product.addCode(code);

						if (index != null) {
							add(index, product);
						} else {
							add(product);
						}
					}
				}
				break;
		}
		return product;
	}

	/**
	 * Converts without the convert listener and does not add the product to the list.
	 */
	public Product<T> convert(Product.Type type, String code) {
		return Product.convert(type, code, mOnProductInfoCreateListener, null);
	}

	public Product<T> add(Product.Type type, Product.Field field, JsonElement json) {
		return add(type, field, json, false);
	}

	public Product<T> add(Product.Type type, Product.Field field, JsonElement json, boolean isTestMode) {
		if (!ArrayUtils.contains(SUPPORT_FIELDS, field)) {
			throw new IllegalArgumentException();
		}

		Product<T> product = null;
		String code = Product.get(Product.Field.CODE, json);
		switch (type) {
			case RFID:
				// A code that transValidateCode cannot turn into a valid tag, or one the list
				// already holds, is rejected with null.
				String transCode = DefCommon.transValidateCode(code);
				if (transCode != null && !contains(Product.Field.CODE, transCode)) {
					product = Product.convert(type, transCode, mOnProductInfoCreateListener, mOnConvertListener);
					// This is called even when convert returned null, so the listener must accept
					// a null product.
					if (mOnConvertListener != null) {
						mOnConvertListener.onAfterConvertRfidByJsonObject(transCode, json.getAsJsonObject(), product);
					}

					if (product != null) {
						// The row's NO_LINE fills SEQ only when the key field includes SEQ.
						// Otherwise line numbers would split one product into several.
						if (Product.Field.SEQ_PRODUCT_CODE == field || Product.Field.SEQ_PRODUCT_DEGREE_CODE == field) {
							setFieldIfNull(product, Product.Field.SEQ, json, "NO_LINE");
						}
						setFieldIfNull(product, Product.Field.STYLE, json, "CD_STYLE");
						setFieldIfNull(product, Product.Field.DEGREE, json, "DS_DEGREE");
						setFieldIfNull(product, Product.Field.COLOR, json, "CD_COLOR");
						setFieldIfNull(product, Product.Field.SIZE, json, "CD_SIZE");

						Product<T> existProduct = find(field, product.get(field));
						if (existProduct != null) {
							product = existProduct;
						} else {
							if (!isValidate(type, product, isTestMode)) {
								return null;
							}
							add(product);
						}
						product.addCode(transCode);
						product.qty++;
					} else {
						return null;
					}
				} else {
					return null;
				}
				break;

			case BARCODE:
				// The JSON row is matched first by its code and then by the key field. QTY from
				// the row is added (1 when absent), and an empty code is not recorded.
				product = find(Product.Field.CODE, code);
				if (product == null) {
					product = find(field, Product.get(field, json));
				}

				if (product  != null) {
					product.qty += DefRest.contains(json, "QTY") ? DefRest.getInt(json, "QTY") : 1;
					if (!StringUtils.isEmpty(code) && !product.containsCode(code)) {
						product.addCode(code);
					}
				} else {
					product = new Product<>(json);
					if (mOnProductInfoCreateListener != null && product.INFO == null) {
						mOnProductInfoCreateListener.apply(product);
					}

					if (mOnConvertListener != null) {
						mOnConvertListener.onConvertBarcode(null, json.getAsJsonObject(), product);
					}

					if (!isValidate(type, product, isTestMode)) {
						return null;
					}

					product.qty = DefRest.contains(json, "QTY") ? DefRest.getInt(json, "QTY") : 1;
					if (!StringUtils.isEmpty(code)) {
						product.addCode(code);
					}
					add(product);
				}
				break;
		}

		return product;
	}

	/**
	 * Fills the field from the JSON column only when the product has no value and the column is
	 * present and not null. Values set by convert win.
	 */
	private void setFieldIfNull(Product<T> product, Product.Field field, JsonElement json, String objName) {
		if (product.get(field) == null && DefRest.isNotNull(json, objName)) {
			product.set(field, DefRest.getString(json, objName));
		}
	}

	/**
	 * Counts distinct field values, including null as one value.
	 */
	public int count(Product.Field field) {
		List<String> tempList = new ArrayList<>();
		String seqCode;
		for (Product<T> product : this) {
			seqCode = product.get(field);
			if (!tempList.contains(seqCode)) {
				tempList.add(seqCode);
			}
		}
		return tempList.size();
	}

	/**
	 * Sums a per-product count chosen by the caller, such as codes or qty.
	 */
	public int size(Function.P1<Product<T>, Integer> countFunction) {
		int size = 0;
		for (Product p : this) {
			size += countFunction.apply(p);
		}
		return size;
	}

	/**
	* <pre>
	* Desc : Product의 총 수량 리턴
	* Return : 수량 합계
	* </pre>
	* @return 수량 합계
	*/
	public int sizeOfQty() {
		// qty can be larger than the number of codes, because repeated barcode scans raise qty
		// without adding a code.
		int size = 0;
		for (Product p : this) {
			size += p.qty;
		}
		return size;
	}

	/**
	* <pre>
	* Desc : 사용중인 유니크 UID(바코드) 갯수
	* Return : UID 갯수
	* </pre>
	* @return 사용중인 UID 갯수
	*/
	public int sizeOfCode() {
		int size = 0;
		for (Product p : this) {
			size += p.getCodes().size();
		}
		return size;
	}

	public List<String> codes() {
		List<String> codes = new ArrayList<>();
		for (Product p : this) {
			codes.addAll(p.getCodes());
		}
		return codes;
	}

	/**
	* <pre>
	* Desc : Field에 의한 정렬
	* </pre>
	* @see Order#ASC
	* @param field 비교할 필드
	*/
	public void sort(Product.Field field) {
		sort(Order.ASC, field);
	}


	/**
	* <pre>
	* Desc : Field에 의한 정렬
	* Param : @NonNull Order order, @NonNull Product.Field field)
	* </pre>
	* @param order 비교(정렬 방법)자
	* @param field 비교할 필드
	*/
	public void sort(Order order, Product.Field field) {
		Collections.sort(this, (p1, p2) -> {
			int result;
			// SEQ is compared as a number, so "10" sorts after "9". Other fields compare as
			// strings, and with StringUtils.compare a null value sorts first.
			if (field == Product.Field.SEQ) {
				result = Integer.compare(DefCommon.tryParseInt(p1.get(field)), DefCommon.tryParseInt(p2.get(field)));
			} else {
				result = StringUtils.compare(p1.get(field), p2.get(field));
			}
			return order == Order.ASC ? result : result * -1;
		});
	}

	/**
	* <pre>
	* Desc : Style, Color, Size 의 순서대로 오름차순 정렬
	* </pre>
	* @see Order#ASC
	*/
	public void sort() {
		sort(Order.ASC);
	}

	/**
	* <pre>
	* Desc : Style, Color, Size 의 순서대로 정렬
	* Param : @NonNull Order order) 정렬 순서 ASC : 오른차순, DESC : 내림차순
	* </pre>
	* @see Order
	* @param order 정렬 방법
	*/
	public void sort(Order order) {
		// Products with codes sort before products without codes, and then by style, color and
		// size. style, color and size must be non-null here, or equals throws. DESC reverses every
		// step, including the codes-first rule.
		Collections.sort(this, (p1, p2) -> {
			int result = 0;
			if (p1.sizeCodes() == 0 && p2.sizeCodes() != 0 || p1.sizeCodes() != 0 && p2.sizeCodes() == 0) {
				result = Integer.compare(p1.sizeCodes(), p2.sizeCodes()) * -1;
			} else if (!p1.style.equals(p2.style)) {
				result = p1.style.compareTo(p2.style);
			} else if (!p1.color.equals(p2.color)) {
				result = p1.color.compareTo(p2.color);
			} else if (!p1.size.equals(p2.size)) {
				result = p1.size.compareTo(p2.size);
			}
			return order == Order.ASC ? result : result * -1;
		});
	}


	/**
	* <pre>
	* Desc : RFID Code 유효성 검사하고, 유효하지 않은 리스트를 Dialog로 반환(callback)
	* Param : @NonNull Context context, @NonNull Function.P2<Context, Product, String> checker) 유효성 로직 구현 콜백
	* Return : isValidate 유효 여부
	* </pre>
	* @param context Context 객체
	* @param onValidateResult 유효성 결과 이벤트 인터페이스
	* @param checker 유효성 검사 callback (Context 객채, Product 객체)
	* @return 유효성 검사 통과 여부
	*/
	public boolean validate(Context context, OnValidateResultListener onValidateResult,
	                        Product.Field field,
	                        Function.P2<Context, Product<T>, String> checker) {
		if (onValidateResult != null) {
			onValidateResult.onValidateStart();
		}

		ProductList<T> errorProductList = new ProductList<>();

		String errorMessage;
		Map<Product<T>, String> errorMessageMap = new HashMap<>();
		for (Product<T> p : this) {
			errorMessage = checker.apply(context, p);
			if (errorMessage != null) {
				errorProductList.add(p);
				errorMessageMap.put(p, errorMessage);
			}
		}

		if (onValidateResult != null) {
			// Success and failure are counted in codes, not products. A failing product with 3
			// codes adds 3 to failCount.
			onValidateResult.onValidateEnd(sizeOfCode() - errorProductList.sizeOfCode(), errorProductList.sizeOfCode());
		}

		// isValidate 체크
		if (errorProductList.size() != 0) {
			UsDlgListView.build(context, (dialog, listView) -> {
				listView.setAdapter(a -> a
					.addHeader(DefHeader.CD_PROD)
					.addHeader(DefHeader.DS_ERROR)
				);

				for (Product<T> p : errorProductList) {
					// An error product is skipped when the list already has a row for its field
					// value. This gives one row per field value.
					if (listView.row(p.get(field)) == null) {
						Row row = listView.newRow();
						row.cell(DefHeader.CD_PROD)
							.setText(ProjectManager.onScannerSettingListener().displayProduct(field, p));
						row.cell(DefHeader.DS_ERROR)
							.setText(errorMessageMap.get(p));
						row.setErrorBackgroundColor();
					}
				}
				listView.notifyDataSetChanged();
			}).setTitle(R.string.dlg_title_validate_fail)
				.removeNegativeButton()
				.show();

			return false;
		} else {
			return true;
		}
	}

	public boolean validateParsing(Context context) {
		return validateParsing(context, null);
	}

	public boolean validateParsing(Context context, OnValidateResultListener onValidateResult) {
		if (onValidateResult != null) {
			onValidateResult.onValidateStart();
		}

		Map<String, List<CodeOption>> errorMessageMap = new HashMap<>();
		List<CodeOption> errorCodeOptionList;

		List<CodeOption> codeOptionList = ProjectManager.onScannerSettingListener().getCodeOptionList();
		for (Product<T> product : this) {
			for (Object code : product.getCodes()) {
				for (CodeOption codeOption : codeOptionList) {
					// Every code is checked against every CodeOption. A code gets one map entry
					// that lists all options it failed.
					if (!codeOption.validate((String) code)) {
						errorCodeOptionList = errorMessageMap.get(code);
						if (errorCodeOptionList == null) {
							errorCodeOptionList = new ArrayList<>();
							errorMessageMap.put((String) code, errorCodeOptionList);
						}
						errorCodeOptionList.add(codeOption);
					}
				}
			}
		}

		if (onValidateResult != null) {
			// Counts are in codes. Each failing code counts once, however many options it failed.
			onValidateResult.onValidateEnd(sizeOfCode() - errorMessageMap.size(), errorMessageMap.size());
		}

		// isValidate 체크
		if (errorMessageMap.size() != 0) {
			UsDlgListView.build(context, (dialog, listView) -> {
				listView.setAdapter(a -> a
					.addHeader(DefHeader.CD_RFIDUID, TextProperties.build().setReplace(new OnRfidUidReplaceListener()))
					.addHeader(DefHeader.DS_ERROR, Properties.build().setVisible(false)));

				Row row;

				for (Map.Entry<String, List<CodeOption>> entry : errorMessageMap.entrySet()) {
					row = listView.newRow();
					row.cell(DefHeader.CD_RFIDUID).setText(entry.getKey());
					// The failed options are joined as "[A, B]". The list is never empty here,
					// because a code enters the map only with a failure.
					int last = entry.getValue().size() - 1;
					StringBuilder sb = new StringBuilder();
					sb.append('[');
					for (int i = 0; i < entry.getValue().size(); i++) {
						sb.append(String.valueOf(entry.getValue().get(i)));
						if (i == last) {
							sb.append(']');
						} else {
							sb.append(", ");
						}

					}
					row.cell(DefHeader.DS_ERROR).setText(sb.toString());
					row.setErrorBackgroundColor();
				}
				listView.notifyDataSetChanged();
			}).setTitle(R.string.msg_fail_to_trans_rfid_code)
				.removeNegativeButton()
				.show();

			return false;
		} else {
			return true;
		}
	}


	/**
	* <pre>
	* Desc : 다른 리스트의 데이터 복사
	* </pre>
	* @param productList ProductList(복사할 객체)
	*/
	public void initialize(ProductList productList) {
		// Replaces the contents with the given list's products. The products are shared between
		// the two lists, not copied.
		clear();
		addAll(productList);
	}

	public interface OnUidQueryExecuteListener<T> {
		/**
		 * Extra codes to query for a product. By default it returns an empty list, which means the
		 * product's own codes are used.
		 */
		default UsList<String> onGetCodes(Product<T> product) {
			return new UsList<>();
		}

		SelectExecuter.RetArray onExecute(List<String> uids);
	}

	public JsonArray queryToCodes(OnUidQueryExecuteListener<T> listener) {
		return queryToSearched(listener, null);
	}

	public JsonArray queryToSearched(OnUidQueryExecuteListener<T> listener, Function.P1<Product<T>, Boolean> isSearched) {
		List<String> codes = new ArrayList<>();
		for (Product<T> p : this) {
			if (isSearched == null || isSearched.apply(p)) {
				// An empty list from onGetCodes, which the default returns, falls back to the
				// product's own codes. A null isSearched selects every product.
				UsList<String> extendCodes = listener.onGetCodes(p);
				if (extendCodes.size() <= 0) {
					extendCodes = p.getCodes();
				}
				codes.addAll(extendCodes);
			}
		}
		return queryToCodes(listener, codes);
	}

	/**
	 * Runs the listener query over the codes in batches and joins all result rows into one
	 * JsonArray. An empty code list returns an empty array without calling the listener.
	 */
	public JsonArray queryToCodes(OnUidQueryExecuteListener<T> listener, List<String> codes) {
		// Rfid 조회 [S]
		JsonArray jsonArray = new JsonArray();

		if (codes.size() > 0) {
			// 1000개 단위로 나누어 조회
			List<String> queryCodes;
			int start;
			// Codes are queried in batches of at most 1000. For 2500 codes, i runs 0..2 and the
			// slices are [0,1000), [1000,2000) and [2000,2500). Math.min keeps the last slice
			// inside the list.
			for (int i = 0; i < (codes.size() / 1000) + 1; i++) {
				start = 1000*i;
				queryCodes = codes.subList(start, Math.min((1000*(i+1)), codes.size()));

				jsonArray.addAll(listener.onExecute(queryCodes).execute());
			}
		}
		// Rfid 조회 [E]

		return jsonArray;
	}

	/**
	 * Each code is sent in batches of at most 1000. Results go to onJsonElement one row at a time,
	 * and no JsonArray is built.
	 */
	public void queryToCodes(OnUidQueryExecuteListener<T> listener, Action.P1<JsonElement> onJsonElement) {
		List<String> codes = new ArrayList<>();
		for (Product<T> p : this) {
			codes.addAll(p.getCodes());
		}
		queryToCodes(listener, codes, onJsonElement);
	}

	public void queryToCodes(OnUidQueryExecuteListener<T> listener, List<String> codes, Action.P1<JsonElement> onJsonElement) {
		// Rfid 조회 [S]
		if (codes.size() > 0) {
			// 1000개 단위로 나누어 조회
			List<String> queryCodes;
			int start;
			for (int i = 0; i < (codes.size() / 1000) + 1; i++) {
				start = 1000*i;
				queryCodes = codes.subList(start, Math.min((1000*(i+1)), codes.size()));

				for (JsonElement search : listener.onExecute(queryCodes).execute()) {
					onJsonElement.apply(search);
				}
			}
		}
		// Rfid 조회 [E]
	}

	public interface OnContainsUidsAtQueryListener<T> extends OnUidQueryExecuteListener<T> {
		void onInitialize(UsListAdapter adapter);
		void onNewDisplay(Row row, JsonElement json);
	}


	public boolean validateContainsNotUidsAtQuery(Context context, int titleResId, OnContainsUidsAtQueryListener<T> listener) {
		return validateContainsNotUidsAtQuery(context, titleResId, null, listener, null);
	}

	public boolean validateContainsNotUidsAtQuery(
		Context context, int titleResId,
		OnValidateResultListener onValidateResultListener,
		OnContainsUidsAtQueryListener<T> listener
	) {
		return validateContainsNotUidsAtQuery(context, titleResId, onValidateResultListener, listener, null);
	}

	public boolean validateContainsNotUidsAtQuery(
		Context context,
		int titleResId,
		OnValidateResultListener onValidateResultListener,
		OnContainsUidsAtQueryListener<T> listener,
		Action.P1<JsonArray> onExceptClickListener
	) {
		if (onValidateResultListener != null) {
			onValidateResultListener.onValidateStart();
		}

		// Every row the query returns is a code that must not exist, so the row count is the fail
		// count.
		JsonArray jsonArray = queryToCodes(listener);

		if (onValidateResultListener != null) {
			onValidateResultListener.onValidateEnd(sizeOfCode() - jsonArray.size(), jsonArray.size());
		}

		// isValidate 체크
		if (jsonArray.size() != 0) {
			UsDlgListView dlg = UsDlgListView.build(context, (dialog, listView) -> {
				listView.setAdapter(a -> {
					a.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(190))
						.addHeader(Header.DS_SERIAL, Properties.build()
							.setWidth(80)
							.setTextReplaceListener((r, h) -> OnRfidSerialReplaceListener.replaceSerial(r.cell(Header.DS_SERIAL).getText())));

					listener.onInitialize(a);
				});

				Row row;
				Product<T> searchProduct;
				for (JsonElement search : jsonArray) {
					row = listView.newRow();
					// With this company setting the product is built from the row itself.
					// Otherwise it is decoded from the row's CD_UID.
					searchProduct = DefSetting.CD_COMPANY.equals("FNF")
						? new Product<>(search)
						: Product.convert(Product.Type.RFID, DefRest.getStringIfNotNull(search, "CD_UID"));
					row.cell(DefHeader.CD_PROD)
						.setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_DEGREE_CODE, searchProduct));
					row.cell(Header.DS_SERIAL)
						.setText(search, "CD_UID");
					listener.onNewDisplay(row, search);
					row.setErrorBackgroundColor();
				}
				listView.notifyDataSetChanged();
			}).setTitle(titleResId)
				.removeNegativeButton();
			if (onExceptClickListener != null) {
				// The except button passes the full result array to the caller.
				dlg.setNeutralButtonListener(R.string.btn_except, (dialog, which) -> onExceptClickListener.apply(jsonArray));
			}
			dlg.show();
			return false;
		} else {
			return true;
		}
	}




	public boolean validateContainsUidsAtQuery(
		Context context,
		int titleResId,
		OnUidQueryExecuteListener listener
	) {
		return validateContainsUidsAtQuery(context, titleResId, null, listener);
	}

	public boolean validateContainsUidsAtQuery(
		Context context,
		int titleResId,
		OnValidateResultListener onValidateResultListener,
		OnUidQueryExecuteListener listener
	) {
		if (onValidateResultListener != null) {
			onValidateResultListener.onValidateStart();
		}

		List<String> codes = new ArrayList<>();
		for (Product<T> p : this) {
			codes.addAll(p.getCodes());
		}

		// 조회 전 갯수 기록
		int sizeOfUids = codes.size();

		JsonArray jsonArray = queryToCodes(listener, codes);

		for (JsonElement search : jsonArray) {
			// Each returned row removes one matching code. The codes left over were not found and
			// become the failures.
			codes.remove(DefRest.getString(search, "CD_UID"));
		}

		if (onValidateResultListener != null) {
			onValidateResultListener.onValidateEnd(sizeOfUids - codes.size(), codes.size());
		}

		// isValidate 체크
		if (codes.size() != 0) {
			UsDlgListView.build(context, (dialog, listView) -> {
				listView.setAdapter(a -> {
					a.addHeader(DefHeader.CD_PROD)
						.addHeader(Header.DS_SERIAL, Properties.build()
							.setWidth(80)
							.setTextReplaceListener((r, h) -> OnRfidSerialReplaceListener.replaceSerial(r.cell(Header.DS_SERIAL).getText())));
				});

				Row row;
				Product product;
				for (String code : codes) {
					row = listView.newRow();
					try {
						// A code that cannot be parsed into a product still gets a row, with a
						// placeholder text, so one bad code does not stop the dialog.
						product = new Product<>(ProductUtil.convertBarcode(UsCommon.convertTo88Barcode(code)));
						row.cell(DefHeader.CD_PROD)
							.setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
					} catch (Exception e) {
						row.cell(DefHeader.CD_PROD).setText("RFID Parsing error");
					}
					row.cell(Header.DS_SERIAL)
						.setText(code);
					row.setErrorBackgroundColor();
				}
				listView.notifyDataSetChanged();
			}).setTitle(titleResId)
				.removeNegativeButton()
				.show();
			return false;
		} else {
			return true;
		}
	}

	public boolean validateContainsUidsAtQuery(
		Context context,
		int titleResId,
		Function.P0<UsList<String>> getUids,
		OnValidateResultListener onValidateResultListener,
		OnUidQueryExecuteListener listener
	) {
		if (onValidateResultListener != null) {
			onValidateResultListener.onValidateStart();
		}

		// Works on a copy, so removing found codes does not change the list returned by getUids.
		List<String> codes = new ArrayList<>(getUids.apply());

		// 조회 전 갯수 기록
		int sizeOfUids = codes.size();

		JsonArray jsonArray = queryToCodes(listener, codes);

		for (JsonElement search : jsonArray) {
			codes.remove(DefRest.getString(search, "CD_UID"));
		}

		if (onValidateResultListener != null) {
			onValidateResultListener.onValidateEnd(sizeOfUids - codes.size(), codes.size());
		}

		// isValidate 체크
		if (codes.size() != 0) {
			UsDlgListView.build(context, (dialog, listView) -> {
				listView.setAdapter(a -> {
					a.addHeader(DefHeader.CD_PROD)
						.addHeader(Header.DS_SERIAL, Properties.build()
							.setWidth(80)
							.setTextReplaceListener((r, h) -> OnRfidSerialReplaceListener.replaceSerial(r.cell(Header.DS_SERIAL).getText())));
				});

				Row row;
				Product product;
				for (String code : codes) {
					row = listView.newRow();
					try {
						product = new Product<>(ProductUtil.convertBarcode(UsCommon.convertTo88Barcode(code)));
						row.cell(DefHeader.CD_PROD)
							.setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
					} catch (Exception e) {
						row.cell(DefHeader.CD_PROD).setText("RFID Parsing error");
					}
					row.cell(Header.DS_SERIAL)
						.setText(code);
					row.setErrorBackgroundColor();
				}
				listView.notifyDataSetChanged();
			}).setTitle(titleResId)
				.removeNegativeButton()
				.show();

			return false;
		} else {
			return true;
		}
	}


	/**
	 * Converts this ProductList to a JsonArray with the gson library
	 *
	 * @return 데이터셋 JsonArray
	 */
	public JsonArray toJsonArray() {
		// Gson serializes each product in the list in order.
		return new Gson().toJsonTree(this).getAsJsonArray();
	}

	/**
	 * Converts a JsonArray to a ProductList with the gson library
	 *
	 * @param jsonArray JsonArray Data set
	 * @param <X>       info type
	 * @return 프로젝트 데이터셋으로 변환해준 ProductList
	 */
	@SuppressWarnings("unchecked")
	public static <X extends Info> ProductList<X> fromJsonArray(JsonArray jsonArray, Class<X> info) {
		// The anonymous ParameterizedType tells Gson the element type is ProductList<X>, so each
		// Info is built as the given class. The owner type is null because ProductList is a
		// top-level class.
		return (ProductList<X>) new Gson().fromJson(jsonArray, new ParameterizedType() {
			@Override
			public Type[] getActualTypeArguments() {
				return new Type[]{info};
			}

			@Override
			public Type getRawType() {
				return ProductList.class;
			}

			@Override
			public Type getOwnerType() {
				return null;
			}
		});
	}

}
