// Stand-in for the service runtime, which cannot be had here: resolves the segments of a reference against the model (entities, keys given in filters).
package com.sap.cds.ql.cqn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

public class CqnAnalyzer {

	private final CdsModel model;

	private CqnAnalyzer(CdsModel model) {
		this.model = model;
	}

	public static CqnAnalyzer create(CdsModel model) {
		return new CqnAnalyzer(model);
	}

	/**
	 * Resolves the reference: the first segment names an entity, every further one an association
	 * (or structured element) of the type before it.
	 */
	public AnalysisResult analyze(CqnStructuredTypeRef ref) {
		List<Resolved> resolved = new ArrayList<>();
		CdsStructuredType type = null;
		for (CqnReference.Segment segment : ref.segments()) {
			CdsElement element = null;
			if (type == null) {
				type = model.getEntity(segment.id());
			} else {
				element = type.getElement(segment.id());
				type = element.getType().isAssociation() ? element.getType().as(CdsAssociationType.class).getTarget()
						: element.getType().as(CdsStructuredType.class);
			}
			Map<String, Object> values = values(segment);
			Set<String> keyNames = type.keyElements().map(CdsElement::getName).collect(Collectors.toSet());
			Map<String, Object> keys = new LinkedHashMap<>();
			values.forEach((k, v) -> {
				if (keyNames.contains(k)) {
					keys.put(k, v);
				}
			});
			resolved.add(new Resolved(segment, type, element, keys, values));
		}
		return new Result(resolved);
	}

	/**
	 * The values of the EQ / IS comparisons of an element with a literal (or null) in the filter.
	 */
	private static Map<String, Object> values(CqnReference.Segment segment) {
		Map<String, Object> values = new LinkedHashMap<>();
		segment.filter().ifPresent(filter -> filter.accept(new CqnVisitor() {
			@Override
			public void visit(CqnComparisonPredicate comparison) {
				if (comparison.operator() != CqnComparisonPredicate.Operator.EQ
						&& comparison.operator() != CqnComparisonPredicate.Operator.IS) {
					return;
				}
				CqnValue left = comparison.left();
				CqnValue right = comparison.right();
				if (!left.isRef()) {
					CqnValue swap = left;
					left = right;
					right = swap;
				}
				if (left.isRef() && left.asRef().segments().size() == 1) {
					if (right.isLiteral()) {
						values.put(left.asRef().firstSegment(), right.asLiteral().value());
					} else if (right.isNullValue()) {
						values.put(left.asRef().firstSegment(), null);
					}
				}
			}
		}));
		return values;
	}

	private record Resolved(CqnReference.Segment segment, CdsStructuredType type, CdsElement element,
			Map<String, Object> keyValues, Map<String, Object> values) implements ResolvedSegment {
	}

	private static final class Result implements AnalysisResult {

		private final List<Resolved> segments;

		Result(List<Resolved> segments) {
			this.segments = segments;
		}

		@Override
		public Iterator<ResolvedSegment> iterator() {
			return Collections.<ResolvedSegment>unmodifiableList(segments).iterator();
		}

		@Override
		public ResolvedSegment root() {
			return segments.get(0);
		}

		@Override
		public ResolvedSegment target() {
			return segments.get(segments.size() - 1);
		}

		@Override
		public CdsEntity rootEntity() {
			return (CdsEntity) root().type();
		}

		@Override
		public CdsEntity targetEntity() {
			return (CdsEntity) target().type();
		}

		@Override
		public Map<String, Object> rootKeys() {
			return root().keyValues();
		}

		@Override
		public Map<String, Object> targetKeys() {
			return target().keyValues();
		}

		@Override
		public Iterator<ResolvedSegment> reverse() {
			List<ResolvedSegment> reversed = new ArrayList<>(segments);
			Collections.reverse(reversed);
			return reversed.iterator();
		}

	}

}
