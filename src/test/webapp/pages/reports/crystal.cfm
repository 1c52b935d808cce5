<cfreport report="sales.rpt" title="Sales" datasource="shop" username="ann">{Orders.Total} > 10</cfreport>
