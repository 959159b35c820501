package com.ixmenex.common.domain;

import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * <pre>
 * File : UsList.java
 * Desc : 검색, 변환, 합계 메소드를 가진 ArrayList
 * </pre>
 */
public class UsList<T> extends ArrayList<T> {

    /**
     * 조건 검사 (익명 클래스용)
     */
    public interface IfMatched<T> extends Function.P1<T, Boolean> {
        boolean isMatched(T item);

        @Override
        default Boolean apply(T item) {
            return isMatched(item);
        }
    }

    /**
     * 항목별 실행 (익명 클래스용)
     */
    public interface Loop<T> extends Action.P1<T> {
        void run(T item);

        @Override
        default void apply(T item) {
            run(item);
        }
    }

    public UsList() {
    }

    public UsList(Collection<? extends T> collection) {
        super(collection);
    }

    /**
     * 생성 직후 리스트를 초기화 (기본 항목 추가 등)
     */
    public UsList(Action.P1<UsList<T>> initializer) {
        initializer.apply(this);
    }

    @SafeVarargs
    public static <T> UsList<T> of(T... items) {
        UsList<T> list = new UsList<>();
        Collections.addAll(list, items);
        return list;
    }

    /**
     * 조건이 일치하는 첫번째 항목, 없으면 null
     */
    public T find(Function.P1<? super T, Boolean> filter) {
        for (T item : this) {
            if (filter.apply(item)) {
                return item;
            }
        }
        return null;
    }

    public T get(Function.P1<? super T, Boolean> filter) {
        return find(filter);
    }

    /**
     * 조건이 일치하는 항목 리스트 (순서 유지); a ProductList gives a ProductList, as its callers
     * take it.
     */
    @SuppressWarnings("unchecked")
    public UsList<T> findAll(Function.P1<? super T, Boolean> filter) {
        UsList<T> list = this instanceof ProductList ? (UsList<T>) new ProductList<>() : new UsList<>();
        for (T item : this) {
            if (filter.apply(item)) {
                list.add(item);
            }
        }
        return list;
    }

    public boolean contains(Function.P1<? super T, Boolean> filter) {
        return find(filter) != null;
    }

    public boolean containsNot(Function.P1<? super T, Boolean> filter) {
        return !contains(filter);
    }

    public boolean any(Function.P1<? super T, Boolean> filter) {
        return contains(filter);
    }

    /**
     * 조건이 일치하는 항목을 모두 삭제
     * @return 삭제 여부
     */
    public boolean remove(Function.P1<? super T, Boolean> filter) {
        return removeIf(filter::apply);
    }

    public boolean removeAll(Function.P1<? super T, Boolean> filter) {
        return remove(filter);
    }

    /**
     * 각 항목을 변환한 리스트
     */
    public <R> UsList<R> select(Function.P1<? super T, ? extends R> selector) {
        UsList<R> list = new UsList<>();
        for (T item : this) {
            list.add(selector.apply(item));
        }
        return list;
    }

    /**
     * 각 항목을 리스트로 변환하여 하나로 합침
     */
    public <R> UsList<R> selectMany(Function.P1<? super T, ? extends Collection<? extends R>> selector) {
        UsList<R> list = new UsList<>();
        for (T item : this) {
            list.addAll(selector.apply(item));
        }
        return list;
    }

    /**
     * 각 항목을 변환한 값의 중복 없는 리스트 (처음 나온 순서)
     */
    public <R> UsList<R> distinct(Function.P1<? super T, ? extends R> selector) {
        UsList<R> list = new UsList<>();
        R value;
        for (T item : this) {
            value = selector.apply(item);
            if (!list.contains(value)) {
                list.add(value);
            }
        }
        return list;
    }

    public int sum(Function.P1<? super T, Integer> selector) {
        int sum = 0;
        for (T item : this) {
            sum += selector.apply(item);
        }
        return sum;
    }

    public void loop(Action.P1<? super T> action) {
        for (T item : this) {
            action.apply(item);
        }
    }

    /**
     * Iterator 와 항목을 함께 전달 (순회 중 iterator.remove() 가능)
     */
    public void forEachIterator(Action.P2<Iterator<T>, T> action) {
        Iterator<T> iterator = iterator();
        while (iterator.hasNext()) {
            action.apply(iterator, iterator.next());
        }
    }

    /**
     * 필터는 지금까지 만든 subList 도 함께 받음
     */
    public UsList<T> subList(Function.P2<UsList<T>, T, Boolean> filter) {
        UsList<T> subList = new UsList<>();
        for (T item : this) {
            if (filter.apply(subList, item)) {
                subList.add(item);
            }
        }
        return subList;
    }
}
