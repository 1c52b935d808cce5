<cfchart format="png" chartwidth="400" chartheight="300" title="Fruit sold">
<cfchartseries type="bar" serieslabel="2025"><cfchartdata item="Apples" value="12"><cfchartdata item="Pears" value="7"><cfchartdata item="Plums" value="3"></cfchartseries>
<cfchartseries type="bar" serieslabel="2026"><cfchartdata item="Apples" value="9"><cfchartdata item="Pears" value="11"><cfchartdata item="Plums" value="5"></cfchartseries>
</cfchart>
