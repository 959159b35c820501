/*
 * Builds a fragment's view from annotations instead of hand-written inflate and findViewById
 * calls. onCreateView hands the concrete subclass to createViewByAnnotation, which looks up
 * LayoutById on the class or its nearest ancestor, inflates that layout, and then fills each
 * View-typed field marked with ViewById with the matching child view. The lookups go through
 * getAnnotation, which walks up the superclass chain, and getFieldAnnotationMap, which collects
 * fields from the class and every superclass. onAfterViews runs only after binding, so subclasses
 * can use their view fields there.
 */
package com.ixmenex.common.app;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.UsToast;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 기본 생성배치 클래스 Fragment
 * - Annotation 을 이용
 */
public abstract class AnnotationFragment extends Fragment {

	protected abstract void clear();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater and container passed in are not used; the layout is inflated with no
		// parent, so it picks up no layout params from the container.
		View view = createViewByAnnotation(getActivity(), getClass(), this);
		// Runs after binding so overrides see their ViewById fields already set.
		onAfterViews();
		return view;
	}


	protected void onAfterViews() {

	}

	/**
	 * 특정 클래스의 페이지를 Annotation 형태로 만듭니다.
	 *
	 * @param clazz
	 * @param object
	 * @return
	 */
	public static <T> View createViewByAnnotation(Context context, Class<? extends T> clazz, T object) {

		View view;

		LayoutById layoutById = getAnnotation(clazz, LayoutById.class);

		if (layoutById == null) {
			// A fragment without LayoutById anywhere in its class chain fails here, before
			// anything is inflated.
			throw new RuntimeException("LayoutById Annotation is not found.");
		}

		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutById.value(), null,
				false);

		try {
			Map<Field, ViewById> fields = getFieldAnnotationMap(clazz, ViewById.class);
			for (Map.Entry<Field, ViewById> entry : fields.entrySet()) {
				// Only fields that are still null are bound, so a value a subclass assigned
				// earlier is kept.
				if (entry.getKey().get(object) == null) {
					entry.getKey().set(object, view.findViewById(entry.getValue().value()));
				}
			}
		} catch (Exception e) {
            Log.e("AbstAnnoFragment.class", "AbstAnnoFragment createViewByAnnotation exception", e);
			UsToast.show(context, "메뉴 화면 초기화 중 오류가 발생했습니다.");
			// Binding errors are logged and shown as a toast, then rethrown, so view creation
			// never returns a half-bound view.
			throw new RuntimeException("ViewById binding failed.", e);
		}

		return view;
	}

	private static <T extends Annotation> T findAnnotation(Annotation[] annotations, Class<T> searchAnnotation) {
		for (Annotation annotation : annotations) {
			if (searchAnnotation.isInstance(annotation)) {
				return (T) annotation;
			}
		}
		return null;
	}

	/**
	 * 클래스 및 상위 클래스에 선언된 어노테이션을 조회한다.
	 *
	 * @param clazz
	 * @param searchField
	 * @param <T>
	 * @return
	 */
	public static <T extends Annotation> T getAnnotation(Class clazz, Class<T> searchField) {
		if (clazz == null)
			return null;

		T find = findAnnotation(clazz.getDeclaredAnnotations(), searchField);
		if (find != null) {
			return find;
		}

		// The annotation on the nearest class wins; the search returns null once it passes Object.
		return getAnnotation(clazz.getSuperclass(), searchField);
	}

	/**
	 * 클래스 Field의 모든 어노테이션을 조회한다.
	 *
	 * @param clazz
	 * @param searchField
	 * @param <T>
	 * @return
	 */
	public static <T extends Annotation> Map<Field, T> getFieldAnnotationMap(Class clazz, Class<T> searchField) {
		Map<Field, T> maps = new HashMap<Field, T>();

		// Declared 한 것은 모두 포함한다.
		Field[] fields = clazz.getDeclaredFields();

		for (Field field : fields) {
			// field type이 View 타입인 경우에 한하여 해당 field 에 동적으로 view를 바인딩 한다.
			if (!View.class.isAssignableFrom(field.getType())) {
				continue;
			}

			// Only annotations declared directly on the field are checked, so a field without
			// ViewById is skipped even if it is a View.
			T find = findAnnotation(field.getDeclaredAnnotations(), searchField);
			if (find != null) {
				field.setAccessible(true);
				maps.put(field, find);
			}
		}

		if (clazz.getSuperclass() != null) {
			// Field objects from different classes are distinct keys, so superclass entries add to
			// the subclass ones and never replace them.
			maps.putAll(getFieldAnnotationMap(clazz.getSuperclass(), searchField));
		}

		return maps;
	}
}
